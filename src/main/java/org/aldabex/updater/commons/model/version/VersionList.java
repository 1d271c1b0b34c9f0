/*
 * Keeps the ordered entries read from the "version_list" array, plus a second list of only the
 * selectable ones, built once in every constructor from the final entries list. Lookups over the
 * selectable list match the type with case-sensitive equals, while lookups over all entries ignore
 * case and return the first match in list order. toJsonObject writes every entry back under the
 * same "version_list" key, so a list that is read and then written keeps its order.
 */
package org.aldabex.updater.commons.model.version;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class VersionList {

    private final List<VersionListEntry> entries;
    /**
     * Filled from entries at construction and never rebuilt, so adding to or removing from a
     * modifiable entries list later does not change this view.
     */
    private final transient List<VersionListEntry> selectableEntries;

    public VersionList(List<VersionListEntry> entries) {
        this.entries = Collections.unmodifiableList(entries);
        this.selectableEntries = constructSelectableEntries(this.entries);
    }

    public VersionList(JsonObject jsonObject) throws MalformedURLException {
        this.entries = Collections.unmodifiableList(constructVersionList(jsonObject.getJsonArray("version_list"), false));
        this.selectableEntries = constructSelectableEntries(this.entries);
    }

    public VersionList(JsonObject jsonObject, boolean keepModifiableVersions) throws MalformedURLException {
        // With keepModifiableVersions set, this list is the plain ArrayList and each entry's
        // versions list is left modifiable too; otherwise both levels are wrapped as unmodifiable.
        this.entries = keepModifiableVersions ? constructVersionList(jsonObject.getJsonArray("version_list"), true) : Collections.unmodifiableList(constructVersionList(jsonObject.getJsonArray("version_list"), false));
        this.selectableEntries = constructSelectableEntries(this.entries);
    }

    private static List<VersionListEntry> constructVersionList(JsonArray jsonArray, boolean keepModifiableVersions) throws MalformedURLException {
        final List<VersionListEntry> entries = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            final JsonObject element = jsonArray.getJsonObject(i);
            entries.add(i, new VersionListEntry(element, keepModifiableVersions));
        }
        return entries;
    }

    private static List<VersionListEntry> constructSelectableEntries(List<VersionListEntry> entries) {
        // Keeps the order of entries, so the first selectable entry in the file comes first here.
        return entries.stream().filter(VersionListEntry::isSelectable).collect(Collectors.toUnmodifiableList());
    }

    public List<VersionListEntry> getEntries() {
        return entries;
    }

    public List<VersionListEntry> getSelectableEntries() {
        return selectableEntries;
    }

    public Optional<VersionListEntry> getDefaultSelectableEntry() {
        // Returns the first selectable entry in list order, or empty when no entry is selectable.
        return selectableEntries.stream().filter(VersionListEntry::isSelectable).findFirst();
    }

    public boolean hasSelectableVersionType(String type) {
        // Uses case-sensitive equals on the entry's type, so a null type or a type that differs
        // only in case gives false.
        return selectableEntries.stream().anyMatch(e -> e.getType().equals(type));
    }

    public Optional<VersionListEntry> getSelectableEntryByVersionType(String type) {
        // A null type gives an empty result right away, without searching the list.
        if (type != null) {
            return selectableEntries.stream().filter(e -> e.getType().equals(type)).findFirst();
        }
        return Optional.empty();
    }

    public Optional<VersionListEntry> getVersionListEntry(String type) {
        // The type is matched ignoring case across all entries, selectable or not, so "Updater"
        // finds an entry typed "updater".
        return entries.stream().filter(e -> e.getType().equalsIgnoreCase(type)).findFirst();
    }

    public Optional<VersionListEntry> getUpdaterVersionListEntry() {
        return entries.stream().filter(VersionListEntry::isUpdaterType).findFirst();
    }

    public VersionData getLiveVersion(String type) {
        // Gives null both when no entry has this type and when the first matching entry has no
        // live version; later entries with the same type are not checked.
        return entries.stream().filter(e -> e.getType().equalsIgnoreCase(type)).findFirst().map(VersionListEntry::getLiveVersion).orElse(null);
    }

    public VersionData getTestVersion(String type) {
        return entries.stream().filter(e -> e.getType().equalsIgnoreCase(type)).findFirst().map(VersionListEntry::getTestVersion).orElse(null);
    }

    public JsonObjectBuilder toJsonObject(JsonBuilderFactory jsonBuilderFactory) {
        final JsonArrayBuilder versionList = jsonBuilderFactory.createArrayBuilder();
        for (VersionListEntry entry : this.entries) {
            versionList.add(entry.toJsonObject(jsonBuilderFactory));
        }

        return jsonBuilderFactory.createObjectBuilder().add("version_list", versionList);
    }
}
