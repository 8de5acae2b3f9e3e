/*
 * Parses a SAX stream of catalogue records and queues content provider operations on the fetcher's
 * shared list. startDocument queues a delete scoped to the fetcher's speciality, and startElement
 * marks which of three text buffers the following characters go into. endElement clears that mark
 * and, at each "db" end, builds one set of values from the buffers and queues an insert. The
 * buffers are generic slots: the mode decides which element fills each one and which column it
 * feeds, so in modes 2, 5, 6 and the default a buffer's name says nothing about its content. Calls
 * must come in SAX order, since a "db" end reads buffers created at the matching "db" start.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import net.lansaria.mobileelogbook.contentproviders.TablesContentProvider;

import org.xml.sax.Attributes;

// Turns one catalogue table's XML into a delete of the speciality's rows plus one insert per "db" record;
// mode selects the table and its element layout.
public final class CatalogXmlHandler extends DataHandler {
   /**
    * Gives every callback the speciality and the shared operation list.
    */
   public final TableDataFetcher importContext;
   /**
    * Set by the matching start tag and cleared by its end tag. characters appends only while one
    * is set, so text between elements, such as indentation, is dropped.
    */
   public boolean inIdElement;
   public boolean inNameElement;
   public boolean inOrderElement;
   /**
    * Emptied at each "db" start, so a record missing an element reads it as empty text rather
    * than as the previous record's.
    */
   public StringBuffer idText;
   public StringBuffer nameText;
   public StringBuffer orderText;
   /**
    * Codes 0 to 6 each select one table and element layout; any other value, such as the 7 used
    * for body regions, takes the default branches everywhere.
    */
   public int mode;

   public CatalogXmlHandler(TableDataFetcher op, int mode) {
      // Flags start cleared and buffers unset; the first "db" start creates the buffers before any
      // record is read.
      this.inIdElement = false;
      this.inNameElement = false;
      this.inOrderElement = false;
      this.idText = null;
      this.nameText = null;
      this.orderText = null;
      this.mode = mode;
      this.importContext = op;
   }

   @Override
   public void startElement(String uri, String localName, String name, Attributes attributes) {
      // Buffers are recreated at each record's start and at each start tag, so a value never
      // carries over into the next record.
      if (localName.equals("db")) {
         this.idText = new StringBuffer();
         this.nameText = new StringBuffer();
         this.orderText = new StringBuffer();
      }
      // Because each matched start tag replaces its buffer, an element repeated within one record
      // keeps only its last occurrence's text.
      switch(this.mode) {
         case 0:
            if (!localName.equals("NewDataSet")) {
               if (localName.equals("ID")) {
                  this.inIdElement = true;
                  this.idText = new StringBuffer();
               } else if (localName.equals("name")) {
                  this.inNameElement = true;
                  this.nameText = new StringBuffer();
               } else if (localName.equals("disporder")) {
                  this.inOrderElement = true;
                  this.orderText = new StringBuffer();
               }
            }
            break;
         case 1:
            if (!localName.equals("NewDataSet")) {
               if (localName.equals("ID")) {
                  this.inIdElement = true;
                  this.idText = new StringBuffer();
               } else if (localName.equals("name")) {
                  this.inNameElement = true;
                  this.nameText = new StringBuffer();
               } else if (localName.equals("disporder")) {
                  this.inOrderElement = true;
                  this.orderText = new StringBuffer();
               }
            }
            break;
         case 2:
            if (!localName.equals("NewDataSet")) {
               // Regions layout: "R" fills nameText, "CountryID" fills idText and "N" fills
               // orderText, which endElement writes as RegionId, CountryId and Name.
               if (localName.equals("R")) {
                  this.inNameElement = true;
                  this.nameText = new StringBuffer();
               } else if (localName.equals("CountryID")) {
                  this.inIdElement = true;
                  this.idText = new StringBuffer();
               } else if (localName.equals("N")) {
                  this.inOrderElement = true;
                  this.orderText = new StringBuffer();
               }
            }
            break;
         case 3:
            if (!localName.equals("NewDataSet")) {
               if (localName.equals("ID")) {
                  this.inIdElement = true;
                  this.idText = new StringBuffer();
               } else if (localName.equals("D")) {
                  this.inNameElement = true;
                  this.nameText = new StringBuffer();
               } else if (localName.equals("O")) {
                  this.inOrderElement = true;
                  this.orderText = new StringBuffer();
               }
            }
            break;
         case 4:
            if (!localName.equals("NewDataSet")) {
               if (localName.equals("ID")) {
                  this.inIdElement = true;
                  this.idText = new StringBuffer();
               } else if (localName.equals("Diagnosis")) {
                  this.inNameElement = true;
                  this.nameText = new StringBuffer();
               } else if (localName.equals("obsolete")) {
                  // For diagnoses the "obsolete" element goes into orderText, which endElement
                  // reads as a flag rather than as a display order.
                  this.inOrderElement = true;
                  this.orderText = new StringBuffer();
               }
            }
            break;
         case 5:
            if (!localName.equals("NewDataSet")) {
               if (localName.equals("ID")) {
                  this.inIdElement = true;
                  this.idText = new StringBuffer();
               } else if (localName.equals("B")) {
                  // "B" text goes into nameText and becomes OBRId, while "D" text goes into
                  // orderText and becomes Name.
                  this.inNameElement = true;
                  this.nameText = new StringBuffer();
               } else if (localName.equals("D")) {
                  this.inOrderElement = true;
                  this.orderText = new StringBuffer();
               }
            }
            break;
         case 6:
            if (!localName.equals("NewDataSet")) {
               // "ID" fills nameText (stored as PartId) and "D" fills idText (stored as
               // OpDescription), the reverse of most other modes.
               if (localName.equals("ID")) {
                  this.inNameElement = true;
                  this.nameText = new StringBuffer();
               } else if (localName.equals("D")) {
                  this.inIdElement = true;
                  this.idText = new StringBuffer();
               } else if (localName.equals("O")) {
                  this.inOrderElement = true;
                  this.orderText = new StringBuffer();
               }
            }
            break;
         default:
            if (!localName.equals("NewDataSet")) {
               // Body regions: "ID" becomes OGMId, "R" becomes OBRId and "D" becomes Name.
               if (localName.equals("ID")) {
                  this.inIdElement = true;
                  this.idText = new StringBuffer();
               } else if (localName.equals("R")) {
                  this.inNameElement = true;
                  this.nameText = new StringBuffer();
               } else if (localName.equals("D")) {
                  this.inOrderElement = true;
                  this.orderText = new StringBuffer();
               }
            }
      }

   }

   @Override
   public void endElement(String uri, String localName, String name) {
      switch(this.mode) {
         case 0:
            if (localName.equals("db")) {
               // For example, a record with ID 3, name "Emergency" and disporder 2 queues an
               // insert of the speciality, AsaGradeId 3, Name "Emergency" and DisplayOrder 2.
               ContentValues values = new ContentValues();
               values.put("Speciality", this.importContext.speciality.name);
               // putIntegerFromBuffer parses the whole buffer, so a record lacking "ID" or
               // "disporder" leaves empty text and throws NumberFormatException here.
               CatalogUtils.putIntegerFromBuffer(this.idText, values, "AsaGradeId");
               values.put("Name", this.nameText.toString());
               CatalogUtils.putIntegerFromBuffer(this.orderText, values, "DisplayOrder");
               this.importContext.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.asaGradesUri).withValues(values).build());
            } else if (localName.equals("ID")) {
               // Only the flag is cleared; the text stays in the buffer until the record's end
               // reads it.
               this.inIdElement = false;
            } else if (localName.equals("name")) {
               this.inNameElement = false;
            } else if (localName.equals("disporder")) {
               this.inOrderElement = false;
            }
            break;
         case 1:
            if (localName.equals("db")) {
               ContentValues values = new ContentValues();
               values.put("Speciality", this.importContext.speciality.name);
               CatalogUtils.putIntegerFromBuffer(this.idText, values, "CepodId");
               values.put("Name", this.nameText.toString());
               CatalogUtils.putIntegerFromBuffer(this.orderText, values, "DisplayOrder");
               this.importContext.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.cepodsUri).withValues(values).build());
            } else if (localName.equals("ID")) {
               this.inIdElement = false;
            } else if (localName.equals("name")) {
               this.inNameElement = false;
            } else if (localName.equals("disporder")) {
               this.inOrderElement = false;
            }
            break;
         case 2:
            if (localName.equals("db")) {
               // Unlike modes 0 and 1 there is no display order here: the third slot holds the
               // region name, stored as raw text.
               ContentValues values = new ContentValues();
               values.put("Speciality", this.importContext.speciality.name);
               CatalogUtils.putIntegerFromBuffer(this.idText, values, "CountryId");
               CatalogUtils.putIntegerFromBuffer(this.nameText, values, "RegionId");
               values.put("Name", this.orderText.toString());
               this.importContext.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.regionsUri).withValues(values).build());
            } else if (localName.equals("R")) {
               this.inNameElement = false;
            } else if (localName.equals("CountryID")) {
               this.inIdElement = false;
            } else if (localName.equals("N")) {
               this.inOrderElement = false;
            }
            break;
         case 3:
            if (localName.equals("db")) {
               // Description is stored as raw text from "D", and OpId must parse as an integer
               // from "ID".
               ContentValues values = new ContentValues();
               values.put("Speciality", this.importContext.speciality.name);
               CatalogUtils.putIntegerFromBuffer(this.idText, values, "OpId");
               values.put("Description", this.nameText.toString());
               // Boolean.parseBoolean is true only for "true" in any letter case, so "1", "yes" or
               // an empty element all store false.
               values.put("Obsolete", Boolean.parseBoolean(this.orderText.toString()));
               this.importContext.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationDescriptionsUri).withValues(values).build());
            } else if (localName.equals("ID")) {
               this.inIdElement = false;
            } else if (localName.equals("D")) {
               this.inNameElement = false;
            } else if (localName.equals("O")) {
               this.inOrderElement = false;
            }
            break;
         case 4:
            if (localName.equals("db")) {
               // Obsolete diagnoses are skipped, not stored: "True" drops the record, while
               // "false", "0" or a missing element inserts it. The null check matters only if no
               // "db" start came before this end.
               boolean isObsolete = this.orderText != null && Boolean.parseBoolean(this.orderText.toString());
               if (!isObsolete) {
                  ContentValues values = new ContentValues();
                  values.put("Speciality", this.importContext.speciality.name);
                  CatalogUtils.putIntegerFromBuffer(this.idText, values, "DiagId");
                  values.put("Name", this.nameText.toString());
                  this.importContext.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationDiagnosisUri).withValues(values).build());
               }
            } else if (localName.equals("ID")) {
               this.inIdElement = false;
            } else if (localName.equals("Diagnosis")) {
               this.inNameElement = false;
            } else if (localName.equals("obsolete")) {
               this.inOrderElement = false;
            }
            break;
         case 5:
            if (localName.equals("db")) {
               ContentValues values = new ContentValues();
               values.put("Speciality", this.importContext.speciality.name);
               CatalogUtils.putIntegerFromBuffer(this.idText, values, "GroupId");
               // Name is stored as raw text and may be empty, while GroupId and OBRId must parse
               // as integers.
               values.put("Name", this.orderText.toString());
               CatalogUtils.putIntegerFromBuffer(this.nameText, values, "OBRId");
               this.importContext.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationGroupUri).withValues(values).build());
            } else if (localName.equals("ID")) {
               this.inIdElement = false;
            } else if (localName.equals("B")) {
               this.inNameElement = false;
            } else if (localName.equals("D")) {
               this.inOrderElement = false;
            }
            break;
         case 6:
            if (localName.equals("db")) {
               ContentValues values = new ContentValues();
               values.put("Speciality", this.importContext.speciality.name);
               CatalogUtils.putIntegerFromBuffer(this.idText, values, "OpDescription");
               CatalogUtils.putIntegerFromBuffer(this.nameText, values, "PartId");
               // DisplayOrder comes from "O". All three values in this mode are integers, so an
               // empty element in any of them fails the parse.
               CatalogUtils.putIntegerFromBuffer(this.orderText, values, "DisplayOrder");
               this.importContext.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationPartsUri).withValues(values).build());
            } else if (localName.equals("ID")) {
               // In this mode the "ID" end clears the name flag and the "D" end clears the id
               // flag, mirroring startElement. Changing one side alone would leave a flag set and
               // send later text into the wrong buffer.
               this.inNameElement = false;
            } else if (localName.equals("D")) {
               this.inIdElement = false;
            } else if (localName.equals("O")) {
               this.inOrderElement = false;
            }
            break;
         default:
            // Each body region row ties an OGMId from "ID" to an OBRId from "R", with the "D" text
            // as its name.
            if (localName.equals("db")) {
               ContentValues values = new ContentValues();
               values.put("Speciality", this.importContext.speciality.name);
               CatalogUtils.putIntegerFromBuffer(this.nameText, values, "OBRId");
               CatalogUtils.putIntegerFromBuffer(this.idText, values, "OGMId");
               values.put("Name", this.orderText.toString());
               this.importContext.operations.add(ContentProviderOperation.newInsert(TablesContentProvider.operationBodyRegionUri).withValues(values).build());
            } else if (localName.equals("ID")) {
               this.inIdElement = false;
            } else if (localName.equals("R")) {
               this.inNameElement = false;
            } else if (localName.equals("D")) {
               this.inOrderElement = false;
            }
      }

   }

   @Override
   public void startDocument() {
      // The delete is queued before any insert, so if the list is applied in order the
      // speciality's old rows go first and the parsed rows replace them. Rows of other
      // specialities are untouched by the Speciality=? selection.
      switch(this.mode) {
         case 0:
            this.importContext.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.asaGradesUri).withSelection("Speciality=?", new String[]{this.importContext.speciality.name}).build());
            break;
         case 1:
            this.importContext.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.cepodsUri).withSelection("Speciality=?", new String[]{this.importContext.speciality.name}).build());
            break;
         case 2:
            this.importContext.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.regionsUri).withSelection("Speciality=?", new String[]{this.importContext.speciality.name}).build());
            break;
         case 3:
            this.importContext.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationDescriptionsUri).withSelection("Speciality=?", new String[]{this.importContext.speciality.name}).build());
            break;
         case 4:
            this.importContext.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationDiagnosisUri).withSelection("Speciality=?", new String[]{this.importContext.speciality.name}).build());
            break;
         case 5:
            this.importContext.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationGroupUri).withSelection("Speciality=?", new String[]{this.importContext.speciality.name}).build());
            break;
         case 6:
            this.importContext.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationPartsUri).withSelection("Speciality=?", new String[]{this.importContext.speciality.name}).build());
            break;
         default:
            this.importContext.operations.add(ContentProviderOperation.newDelete(TablesContentProvider.operationBodyRegionUri).withSelection("Speciality=?", new String[]{this.importContext.speciality.name}).build());
      }

   }

   /**
    * True once a row was read: the list holds the delete queued at the start plus an insert.
    */
   @Override
   public boolean hasData() {
      // An empty catalogue, or one whose every diagnosis is obsolete, leaves only the delete and
      // returns false.
      return this.importContext.operations.size() > 1;
   }

   /**
    * Nothing to finish here, since each record's insert was queued at its own end tag.
    */
   @Override
   public void endDocument() {
   }

   @Override
   public void characters(char[] ch, int start, int length) {
      // SAX may deliver one element's text in several calls, so each call appends rather than
      // replaces. The order of the flag checks differs by mode, but while only one flag is set the
      // result is the same.
      switch(this.mode) {
         case 0:
            if (this.inIdElement) {
               this.idText.append(ch, start, length);
            } else if (this.inNameElement) {
               this.nameText.append(ch, start, length);
            } else if (this.inOrderElement) {
               this.orderText.append(ch, start, length);
            }
            break;
         case 1:
            if (this.inIdElement) {
               this.idText.append(ch, start, length);
            } else if (this.inNameElement) {
               this.nameText.append(ch, start, length);
            } else if (this.inOrderElement) {
               this.orderText.append(ch, start, length);
            }
            break;
         case 2:
            if (this.inNameElement) {
               this.nameText.append(ch, start, length);
            } else if (this.inIdElement) {
               this.idText.append(ch, start, length);
            } else if (this.inOrderElement) {
               this.orderText.append(ch, start, length);
            }
            break;
         case 3:
            if (this.inIdElement) {
               this.idText.append(ch, start, length);
            } else if (this.inNameElement) {
               this.nameText.append(ch, start, length);
            } else if (this.inOrderElement) {
               this.orderText.append(ch, start, length);
            }
            break;
         case 4:
            if (this.inIdElement) {
               this.idText.append(ch, start, length);
            } else if (this.inNameElement) {
               this.nameText.append(ch, start, length);
            } else if (this.inOrderElement) {
               this.orderText.append(ch, start, length);
            }
            break;
         case 5:
            if (this.inIdElement) {
               this.idText.append(ch, start, length);
            } else if (this.inNameElement) {
               this.nameText.append(ch, start, length);
            } else if (this.inOrderElement) {
               this.orderText.append(ch, start, length);
            }
            break;
         case 6:
            if (this.inNameElement) {
               this.nameText.append(ch, start, length);
            } else if (this.inIdElement) {
               this.idText.append(ch, start, length);
            } else if (this.inOrderElement) {
               this.orderText.append(ch, start, length);
            }
            break;
         default:
            if (this.inIdElement) {
               this.idText.append(ch, start, length);
            } else if (this.inNameElement) {
               this.nameText.append(ch, start, length);
            } else if (this.inOrderElement) {
               this.orderText.append(ch, start, length);
            }
      }

   }

   // The second argument of the following constructors only selects the mode.
   public CatalogXmlHandler(CatalogTable op) {
      // Mode 0, the ASA grade table, keyed by the "ID", "name" and "disporder" elements.
      this((TableDataFetcher) op, 0);
   }

   public CatalogXmlHandler(CatalogTable op, int marker) {
      // The int value is ignored; any int selects mode 1, the CEPOD table.
      this((TableDataFetcher) op, 1);
   }

   public CatalogXmlHandler(CatalogTable op, CatalogUtils marker) {
      // Mode 3, operation descriptions with their obsolete flag.
      this((TableDataFetcher) op, 3);
   }

   public CatalogXmlHandler(CatalogTable op, OperationGroupsMarker marker) {
      // Mode 5, operation groups.
      this((TableDataFetcher) op, 5);
   }

   public CatalogXmlHandler(CatalogTable op, BodyRegionsMarker marker) {
      // Mode 7 has no case of its own and uses the default branches, which handle body regions.
      this((TableDataFetcher) op, 7);
   }

   public CatalogXmlHandler(CatalogTable op, OperationPartsMarker marker) {
      // Mode 6, operation parts.
      this((TableDataFetcher) op, 6);
   }

   public CatalogXmlHandler(CatalogTable op, DiagnosesMarker marker) {
      // Mode 4, diagnoses, where obsolete records are skipped.
      this((TableDataFetcher) op, 4);
   }

   public CatalogXmlHandler(CatalogTable op, Object marker) {
      // Mode 2, regions. Callers pass a null cast to Object because a bare null would match
      // several of these reference overloads, none more specific than the others, and would not
      // compile.
      this((TableDataFetcher) op, 2);
   }
}
