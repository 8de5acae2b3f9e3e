/*
 * Maps a numeric catalogue index to the remote table it fetches and to the handler that parses
 * that table's data. The index is handed to the base fetcher as a table name through tableNameFor
 * and is then kept, so that createHandler can pick the matching parser later. Indexes 0 to 16 each
 * pair one name with one handler.
 */
package app.sync;

public final class CatalogTable extends TableDataFetcher {
   // Selects both the remote table name and the handler that imports it.
   public final int tableIndex;

   public CatalogTable(int tableIndex) {
      // tableNameFor is static because it runs inside the super call, before any field of this
      // object can be set.
      super(tableNameFor(tableIndex));
      this.tableIndex = tableIndex;
   }

   /**
    * Index 0 and any value outside 1 to 16 fall to the default and yield "asagrades"; for example,
    * 5 gives "HospitalsMain".
    */
   private static String tableNameFor(int table) {
      switch(table) {
         case 1:
            return "cepod";
         case 2:
            return "complications";
         case 3:
            return "countrycodes";
         case 4:
            return "Hospitals_Region";
         case 5:
            return "HospitalsMain";
         case 6:
            return "OperationDescriptions";
         case 7:
            return "operationdiagnosis";
         case 8:
            return "operationdiagnosisgroups";
         case 9:
            return "operationdiagnosisgroupsxref";
         case 10:
            return "OperationGroups";
         case 11:
            return "OperationGroupsXRef";
         case 12:
            return "OperationParts";
         case 13:
            return "OperationPartsDictionary";
         case 14:
            return "OperativeBodyRegions";
         case 15:
            return "OperativeGroupsMaster";
         case 16:
            return "supervision";
         default:
            return "asagrades";
      }
   }

   @Override
   public DataHandler createHandler() {
      // Each null argument is cast so that Java picks one particular constructor overload, and
      // that overload alone fixes the handler's mode; for example, index 10 passes an
      // OperationGroupsMarker null and gets mode 5. Index 16 and every value outside 0 to 15 get
      // the supervision handler.
      switch(this.tableIndex) {
         case 0:
            return new CatalogXmlHandler(this);
         case 1:
            return new CatalogXmlHandler(this, 0);
         case 2:
            return new LookupHandler(this);
         case 3:
            return new LookupHandler(this, 0);
         case 4:
            return new CatalogXmlHandler(this, (Object)null);
         case 5:
            return new HospitalHandler(this);
         case 6:
            return new CatalogXmlHandler(this, (CatalogUtils)null);
         case 7:
            return new CatalogXmlHandler(this, (DiagnosesMarker)null);
         case 8:
            return new LookupHandler(this, (Object)null);
         case 9:
            return new LookupHandler(this, (CatalogUtils)null);
         case 10:
            return new CatalogXmlHandler(this, (OperationGroupsMarker)null);
         case 11:
            return new LookupHandler(this, (GroupXRefsMarker)null);
         case 12:
            return new CatalogXmlHandler(this, (OperationPartsMarker)null);
         case 13:
            return new LookupHandler(this, (PartsDictionaryMarker)null);
         case 14:
            return new CatalogXmlHandler(this, (BodyRegionsMarker)null);
         case 15:
            return new LookupHandler(this, (GroupsMasterMarker)null);
         default:
            return new SupervisionHandler(this);
      }
   }
}
