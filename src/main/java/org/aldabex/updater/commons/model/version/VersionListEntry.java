/*
 * Describes one component type in the version list: whether it can be selected, its optional
 * display name, and the versions published for it. It is built from a JSON object, whose
 * "versions" array is turned into VersionData objects in order. Each lookup returns the first
 * matching version in list order, or null.
 */
package org.aldabex.updater.commons.model.version;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class VersionListEntry
{
	private static final String TYPE_UPDATER = "updater";
	
	private final String type;
	private final boolean selectable;
	private final String selectableName;
	private final List<VersionData> versions;
	
	public VersionListEntry(String type, boolean selectable, String selectableName, List<VersionData> versions)
	{
		Objects.requireNonNull(type);
		
		this.type = type;
		this.selectable = selectable;
		this.selectableName = selectableName;
		this.versions = Collections.unmodifiableList(versions);
	}
	
	public VersionListEntry(JsonObject jsonObject) throws MalformedURLException
	{
		this(jsonObject, false);
	}
	
	public VersionListEntry(JsonObject jsonObject, boolean keepModifiableVersions) throws MalformedURLException
	{
		this.type = jsonObject.getString("type");
		// getBoolean without a default throws when "selectable" is missing, so the key is
		// required, unlike "selectable_name".
		this.selectable = jsonObject.getBoolean("selectable");
		// An absent "selectable_name" leaves null here, and toJsonObject then omits the key, so an
		// entry that is read and written again keeps the same shape.
		this.selectableName = jsonObject.getString("selectable_name", null);
		
		// Only keepModifiableVersions set to true leaves the returned ArrayList open to changes;
		// the one-argument constructor passes false.
		this.versions = keepModifiableVersions ? constructVersions(jsonObject.getJsonArray("versions")) : Collections.unmodifiableList(constructVersions(jsonObject.getJsonArray("versions")));
	}
	
	private static List<VersionData> constructVersions(JsonArray jsonArray) throws MalformedURLException
	{
		final List<VersionData> versions = new ArrayList<>(jsonArray.size());
		for (int i = 0; i < jsonArray.size(); i++)
		{
			final JsonObject element = jsonArray.getJsonObject(i);
			versions.add(i, new VersionData(element));
		}
		return versions;
	}
	
	public String getType()
	{
		return type;
	}
	
	public boolean isSelectable()
	{
		return selectable;
	}
	
	public String getSelectableName()
	{
		return selectableName;
	}
	
	public List<VersionData> getVersions()
	{
		return versions;
	}
	
	public VersionData getVersion(String requestedVersion)
	{
		// The version string must match exactly, including case; with duplicates the earliest one
		// wins, and null is returned when none matches.
		return versions.stream().filter(v -> v.getVersion().equals(requestedVersion)).findFirst().orElse(null);
	}
	
	public VersionData getLiveVersion()
	{
		// Takes the first version whose release label equals "live" ignoring case, so when several
		// are marked live, the one listed first is returned.
		return versions.stream().filter(VersionData::isLiveRelease).findFirst().orElse(null);
	}
	
	public VersionData getTestVersion()
	{
		return versions.stream().filter(VersionData::isTestRelease).findFirst().orElse(null);
	}
	
	public boolean isUpdaterType()
	{
		return TYPE_UPDATER.equalsIgnoreCase(type);
	}
	
	public JsonObjectBuilder toJsonObject(JsonBuilderFactory jsonBuilderFactory)
	{
		final JsonArrayBuilder versionsList = jsonBuilderFactory.createArrayBuilder();
		for (VersionData versionData : this.versions)
		{
			versionsList.add(versionData.toJsonObject(jsonBuilderFactory));
		}
		JsonObjectBuilder jsonObjectBuilder = jsonBuilderFactory.createObjectBuilder();
		jsonObjectBuilder.add("type", this.type);
		jsonObjectBuilder.add("selectable", this.selectable);
		if (this.selectableName != null)
		{
			jsonObjectBuilder.add("selectable_name", this.selectableName);
		}
		jsonObjectBuilder.add("versions", versionsList);
		
		return jsonObjectBuilder;
	}
	
	@Override
	public String toString()
	{
		// Leaves out the versions list, so the text shows only the type and selection fields.
		return "VersionListEntry{" +
			"type='" + type + '\'' +
			", selectable=" + selectable +
			", selectableName='" + selectableName + '\'' +
			'}';
	}
}
