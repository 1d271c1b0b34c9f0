/**
 * Registers JsonProviderImpl as the JsonProvider service and passes java.json on to dependents.
 */
@SuppressWarnings("module")
module org.glassfish.java.json {
	requires transitive java.json;
	
	exports org.glassfish.json.api;
	
	provides javax.json.spi.JsonProvider with org.glassfish.json.JsonProviderImpl;
}
