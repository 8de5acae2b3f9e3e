package app.sync;

/**
 * Only passed as a null of this type to pick a CatalogXmlHandler or LookupHandler constructor.
 */
public final class BodyRegionsMarker {
    /**
     * Private and never called, so only a typed null of this class can be passed.
     */
    private BodyRegionsMarker() {
    }
}
