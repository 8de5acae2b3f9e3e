/*
 * One class whose behavior depends on kind, with two untyped slots, first and second, whose
 * meaning changes with that kind. In the formatter role, the append methods fill first with an
 * ArrayList of alternating printer and parser entries. In that role, second caches the element
 * built from them, and every append clears it. Other kinds reuse the slots for a per-thread
 * lookup, a backend-name map read lazily from service metadata, a name=value list printed by
 * toString, a SKU result list with a latch, completer maps notified on failure, and a per-version
 * availability cache. Each method assumes the slots hold the types it casts to, so it only works
 * on an instance built by the matching constructor.
 */
package app.state;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.compose.ui.platform.l_2;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.gms.common.api.Status;

import app.api.StatusException;
import app.availability.AvailabilityChecker;
import app.availability.DefaultAvailabilityChecker;
import app.backend.BackendRegistry;
import app.backend.CreationContext;
import app.billing.SkuDetailsQueryTask;
import app.cache.CacheTable;
import app.client.ApiClient;
import app.billingclient.BillingResult;
import app.billingclient.SkuDetailsResponseListener;
import app.common.Checks;
import app.common.DialogOwner;
import app.dialog.DialogHandler;
import app.telterex.DeviceIdProvider;
import app.encoding.FieldTag;
import app.encoding.FieldTagValue;
import java.util.function.Supplier;
import app.format.CharLiteral;
import app.format.ChoiceParser;
import app.format.CompositeElement;
import app.format.DateParser;
import app.format.DateParserAdapter;
import app.format.FieldText;
import app.format.FixedWidthNumber;
import app.format.FractionField;
import app.format.PlainNumber;
import app.format.TextLiteral;
import app.format.TimeFormatter;
import app.format.TimeParser;
import app.format.TimePrinter;
import app.format.ZeroPaddedNumber;
import app.format.ZoneOffsetField;
import app.model.FieldDescriptor;
import app.sync.CatalogUtils;
import app.task.CompletionListener;
import app.task.TaskCompleter;
import app.task.Task;
import collection.LongObjectArray;
import app.time.TimeFieldType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class FormatterBuilder implements Supplier, CompletionListener, SkuDetailsResponseListener {

    /**
     * Selects the role of this instance. The constructor, get and toString branch on it, while
     * other methods just cast the slots.
     */
    public final int kind;
    /**
     * In the formatter role, first is the list of printer/parser entries and second is the cached
     * built element. Other roles store other objects here.
     */
    public Object first;
    public Object second;

    /**
     * Kind 2 gets an l_2(8) and a CacheTable, kind 15 two synchronized weak-key maps, and kind 21
     * an empty list in first. Kind 12 gets a HashMap in second only. Kinds 7, 8, 9 and 13 leave
     * both slots null. Every other kind gets an AtomicReference seeded with
     * DeviceIdProvider.emptyBuffer plus a plain Object.
     */
    public FormatterBuilder(int kind) {
        this.kind = kind;
        if (kind == 2) {
            first = new l_2(8);
            second = new CacheTable();
        } else if (kind == 15) {
            first = Collections.synchronizedMap(new WeakHashMap());
            second = Collections.synchronizedMap(new WeakHashMap());
        } else if (kind != 21) {
            if (kind == 7) {
            } else if (kind != 8) {
                if (kind != 9) {
                    if (kind == 12) {
                        second = new HashMap();
                    } else if (kind != 13) {
                        first = new AtomicReference(DeviceIdProvider.emptyBuffer);
                        second = new Object();
                    }
                }
            }
        } else {
            first = new ArrayList();
        }
    }

    /**
     * Leaves second null, so lazily filled slots such as the backend map or the extras map start
     * empty.
     */
    public FormatterBuilder(int kind, Object obj) {
        this.kind = kind;
        second = null;
        first = obj;
    }

    /**
     * Kind 17: second keeps the object whose simple class name heads toString, and first collects
     * the strings added by appendPair.
     */
    public FormatterBuilder(Object first) {
        kind = 17;
        Checks.notNull(first);
        this.second = first;
        this.first = new ArrayList();
    }

    /**
     * Kind 16: second holds the dialog owner and first the dialog.
     */
    public FormatterBuilder(DialogOwner owner, AlertDialog alertDialog) {
        kind = 16;
        second = owner;
        first = alertDialog;
    }

    /**
     * Kind 18: first caches status codes per minimum version, and second is the shared
     * DefaultAvailabilityChecker consulted on a cache miss.
     */
    public FormatterBuilder(CatalogUtils catalog) {
        DefaultAvailabilityChecker checker = DefaultAvailabilityChecker.instance;
        kind = 18;
        first = new SparseIntArray();
        second = checker;
    }

    /**
     * Stores m in first and s in second.
     */
    public FormatterBuilder(Object m, int kind, Object s) {
        this.kind = kind;
        first = m;
        second = s;
    }

    /**
     * Argument order is swapped compared with the overload above: the second argument goes to
     * first and the first argument to second.
     */
    public FormatterBuilder(Object m, Object s, int kind) {
        this.kind = kind;
        first = s;
        second = m;
    }

    /**
     * Kind 0 returns the value stored for the calling thread's id, or null. Every other kind
     * builds a fresh BackendRegistry from the Context and CreationContext returned by the
     * suppliers in first and second.
     */
    @Override
    public final Object get() {
        BackendRegistry backendRegistry;

        if (kind == 0) {
            LongObjectArray threadMap;
            AtomicReference atomicReference = (AtomicReference) first;
            // Reads the current snapshot. Its keys must be sorted ascending for the binary search
            // below.
            threadMap = (LongObjectArray) atomicReference.get();
            long threadId = Thread.currentThread().getId();
            int size = threadMap.size - 1;
            int i = -1;
            // An empty array (size 0, so size - 1 is -1) returns null because i is still -1.
            if (size == -1) {
                if (i < 0) {
                    return null;
                }
                return threadMap.values[i];
            }
            // Binary search over keys[0..size]. For keys {3, 7, 9} and thread id 7, low 0 and size
            // 2 give i = 1; keys[1] - 7 is 0, so values[1] is returned. An absent id ends with a
            // negative i and returns null.
            if (size != 0) {
                int low = 0;
                while (low <= size) {
                    // The unsigned shift halves the sum correctly even if size + low overflows
                    // int.
                    i = (size + low) >>> 1;
                    long[] keys = threadMap.keys;
                    long diff = keys[i] - threadId;
                    if (diff < 0L) {
                        low = i + 1;
                    } else if (diff <= 0L) {
                        return threadMap.values[i];
                    } else {
                        size = i - 1;
                    }
                }
                i = -(low + 1);
            } else {
                // With one entry only keys[0] is compared, and any mismatch leaves i negative.
                long key = threadMap.keys[0];
                if (key == threadId) {
                    i = 0;
                } else if (key > threadId) {
                    i = -2;
                }
            }
            if (i < 0) {
                return null;
            }
            return threadMap.values[i];
        }
        Supplier contextProvider = (Supplier) first;
        Supplier creationContextProvider = (Supplier) second;
        backendRegistry = new BackendRegistry((Context) contextProvider.get(), (CreationContext) creationContextProvider.get());
        return backendRegistry;
    }

    /**
     * Case-sensitive test that prefix occurs at offset; the length check first keeps charAt in
     * bounds. For "12:30", prefix "30" matches at offset 3. At offset 4 it fails the length test
     * because only one char remains.
     */
    public static boolean startsWith(CharSequence charSequence, int offset, String prefix) {
        int length = prefix.length();
        if (charSequence.length() - offset < length) {
            return false;
        }
        for (int k = 0; k < length; k++) {
            if (charSequence.charAt(offset + k) != prefix.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Characters match if equal, if their upper cases are equal, or if the lower cases of those
     * upper cases are equal. The last step covers letters whose upper-case forms differ but share
     * a lower case. Example: "AM" at offset 0 matches prefix "am".
     */
    public static boolean regionMatchesIgnoreCase(CharSequence charSequence, int offset, String prefix) {
        int length = prefix.length();
        if (charSequence.length() - offset < length) {
            return false;
        }
        for (int k = 0; k < length; k++) {
            char actual = charSequence.charAt(offset + k);
            char expected = prefix.charAt(k);
            if (actual != expected) {
                char actualUpper = Character.toUpperCase(actual);
                char expectedUpper = Character.toUpperCase(expected);
                if (actualUpper != expectedUpper && Character.toLowerCase(actualUpper) != Character.toLowerCase(expectedUpper)) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void notifyListeners(boolean force, Status status) {
        HashMap resultMap;
        // Both maps are copied while holding each one's own lock. The loops then run on the
        // copies, so removals by onComplete during notification cannot disturb them.
        synchronized (first) {
            resultMap = new HashMap((Map) first);
        }
        HashMap taskMap;
        synchronized ((Map) second) {
            taskMap = new HashMap((Map) second);
        }
        for (Map.Entry entry : (Set<Map.Entry>) resultMap.entrySet()) {

            if (force || (Boolean) entry.getValue()) {
                CatalogUtils.requireNullObject(entry.getKey());
                throw null;
            }

        }
        // Each TaskCompleter whose flag is true, or every one when force is set, is completed
        // exceptionally with a StatusException wrapping status.
        for (Map.Entry taskEntry : (Set<Map.Entry>) taskMap.entrySet()) {
            if (force || ((Boolean) taskEntry.getValue()).booleanValue()) {
                ((TaskCompleter) taskEntry.getKey()).completeExceptionally(new StatusException(status));
            }
        }
    }

    /**
     * Here second is another FormatterBuilder whose second map tracks pending completers. Removing
     * first unregisters this completer, so later notifyListeners calls no longer reach it.
     */
    @Override
    public final void onComplete(Task result) {
        ((Map) ((FormatterBuilder) this.second).second).remove((TaskCompleter) this.first);
    }

    /**
     * Adds a "str=object" entry to the list that toString joins; for example, name "size" with
     * value 5 becomes "size=5".
     */
    public final void appendPair(Object object, String str) {
        ((List) this.first).add(str + "=" + object);
    }

    /**
     * Combines the parsers into one parse-only entry. A single element must be non-null. In a
     * longer array, each element except the last is checked after adaptation, while the last is
     * adapted unchecked. All the adapted parsers become alternatives of a ChoiceParser. An empty
     * array indexes adapted[0] of a zero-length array and throws ArrayIndexOutOfBoundsException.
     */
    public final FormatterBuilder appendParsers(DateParser[] parsers) {
        TimeParser combined;
        int length = parsers.length;
        int i = 0;
        if (length == 1) {
            DateParser parser = parsers[0];
            if (parser == null) {
                throw new IllegalArgumentException("No parser supplied");
            }
            combined = DateParserAdapter.of(parser);
        } else {
            TimeParser[] adapted = new TimeParser[length];
            while (i < length - 1) {
                adapted[i] = DateParserAdapter.of(parsers[i]);
                if (adapted[i] == null) {
                    throw new IllegalArgumentException("Incomplete parser array");
                }
                i++;
            }
            adapted[i] = DateParserAdapter.of(parsers[i]);
            combined = new ChoiceParser(adapted);
        }
        appendPrinterParser(null, combined);
        return this;
    }

    /**
     * Adds the formatter's existing printer and parser as one pair.
     */
    public final void appendFormatter(TimeFormatter formatter) {
        if (formatter == null) {
            throw new IllegalArgumentException("No formatter supplied");
        }
        appendPrinterParser(formatter.printer, formatter.parser);
    }

    /**
     * The same object is stored as both printer and parser, so each part must serve both roles.
     * Clearing second drops any element built earlier, so the next build includes this part.
     */
    public final void appendPart(Object object) {
        second = null;
        ((ArrayList) first).add(object);
        ((ArrayList) first).add(object);
    }

    /**
     * Entries always come in pairs: even indexes hold printers and odd indexes parsers, which
     * getParserOrPrinter relies on.
     */
    public final void appendPrinterParser(TimePrinter printer, TimeParser parser) {
        second = null;
        ((ArrayList) first).add(printer);
        ((ArrayList) first).add(parser);
    }

    /**
     * maxDigits is first raised to minDigits; then a negative minimum or a non-positive maximum
     * throws. A minimum of 0 or 1 uses PlainNumber, and a larger one uses ZeroPaddedNumber.
     * Example: (field, 3, 2) raises max to 3 and appends ZeroPaddedNumber(field, 3, false, 3).
     */
    public final FormatterBuilder appendFraction(TimeFieldType field, int minDigits, int maxDigits) {
        if (maxDigits < minDigits) {
            maxDigits = minDigits;
        }
        if (minDigits < 0 || maxDigits <= 0) {
            throw new IllegalArgumentException();
        }
        if (minDigits <= 1) {
            appendPart(new PlainNumber(field, maxDigits, false));
        } else {
            appendPart(new ZeroPaddedNumber(field, maxDigits, false, minDigits));
        }
        return this;
    }

    /**
     * Appends a FixedWidthNumber with the given digit count; a count of 0 or less throws with the
     * count in the message.
     */
    public final void appendDigits(TimeFieldType field, int digits) {
        if (digits <= 0) {
            throw new IllegalArgumentException(CatalogUtils.concatWithInt("Illegal number of digits: ", digits));
        }
        appendPart(new FixedWidthNumber(field, digits));
    }

    /**
     * Same min/max normalization and checks as appendFraction, but both bounds go to a single
     * FractionField.
     */
    public final void appendFixedDigits(TimeFieldType field, int minDigits, int maxDigits) {
        if (maxDigits < minDigits) {
            maxDigits = minDigits;
        }
        if (minDigits < 0 || maxDigits <= 0) {
            throw new IllegalArgumentException();
        }
        appendPart(new FractionField(field, minDigits, maxDigits));
    }

    /**
     * An empty string appends nothing, one character becomes a CharLiteral, and longer text a
     * TextLiteral. The builder is returned for chaining.
     */
    public final FormatterBuilder appendLiteral(String str) {
        int length = str.length();
        if (length != 0) {
            appendPart(length != 1 ? new TextLiteral(str) : new CharLiteral(str.charAt(0)));
        }
        return this;
    }

    public final void appendChar(char c) {
        appendPart(new CharLiteral(c));
    }

    /**
     * Adds a parse-only entry: a ChoiceParser over the adapted parser and a null alternative.
     */
    public final void appendOptional(DateParser parser) {
        if (parser == null) {
            throw new IllegalArgumentException("No parser supplied");
        }
        TimeParser adapted = DateParserAdapter.of(parser);
        TimeParser[] choices = new TimeParser[]{adapted, null};
        appendPrinterParser(null, new ChoiceParser(choices));
    }

    /**
     * Identical to appendFraction except that PlainNumber or ZeroPaddedNumber receives true
     * instead of false.
     */
    public final FormatterBuilder appendFractionSigned(TimeFieldType field, int minDigits, int maxDigits) {
        if (maxDigits < minDigits) {
            maxDigits = minDigits;
        }
        if (minDigits < 0 || maxDigits <= 0) {
            throw new IllegalArgumentException();
        }
        if (minDigits <= 1) {
            appendPart(new PlainNumber(field, maxDigits, true));
        } else {
            appendPart(new ZeroPaddedNumber(field, maxDigits, true, minDigits));
        }
        return this;
    }

    public final void appendTextValue(TimeFieldType field) {
        appendPart(new FieldText(field, false));
    }

    /**
     * The same string is passed as both of ZoneOffsetField's first two arguments.
     */
    public final void appendZoneId(String str, boolean showSeparators, int fields) {
        appendPart(new ZoneOffsetField(str, str, showSeparators, fields));
    }

    /**
     * first is used as the name and second as an optional extras map. The map is copied and
     * wrapped unmodifiable so later putExtra calls do not change the returned descriptor; a null
     * map yields an empty one.
     */
    public final FieldDescriptor toBackendRegistry() {
        Map map = second == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap((Map) second));
        return new FieldDescriptor((String) first, map);
    }

    /**
     * The first call builds the name-to-class map from service metadata and stores it in second;
     * later calls reuse it. The class mapped to str is loaded and its no-argument constructor
     * invoked. An unknown name returns null, and reflection failures are logged and also return
     * null.
     */
    public final CctBackendFactory getBackendFactory(String str) {
        CctBackendFactory factory;
        if (second == null) {
            // Backend names map to factory class names listed in the discovery service's metadata.
            Context context = (Context) first;
            BaseBundle metadata;
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.");
                    metadata = null;
                } else {
                    // Flag 128 asks PackageManager to include the service's meta-data bundle,
                    // which is read below.
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(context,
                            TransportBackendDiscovery.class), 128);
                    if (serviceInfo != null) {
                        metadata = serviceInfo.metaData;
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
                        metadata = null;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("BackendRegistry", "Application info not found.");
                metadata = null;
            }
            Map backends;
            if (metadata == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
                backends = Collections.emptyMap();
            } else {
                HashMap found = new HashMap();
                for (String key : metadata.keySet()) {
                    Object value = metadata.get(key);
                    // Only String values under keys starting with "backend:" count. Example: key
                    // "backend:a.b.Factory" with value " x, y," maps x and y to "a.b.Factory". The
                    // trailing empty piece that split keeps with limit -1 is skipped after trim,
                    // and substring(8) drops the 8-character prefix. If two keys list the same
                    // name, the one iterated last wins.
                    if (value instanceof String && key.startsWith("backend:")) {
                        String[] names = ((String) value).split(",", -1);
                        for (String name : names) {
                            String trimmed = name.trim();
                            if (!trimmed.isEmpty()) {
                                found.put(trimmed, key.substring(8));
                            }
                        }
                    }
                }
                backends = found;
            }
            second = backends;
        }
        String className = (String) ((Map) second).get(str);
        if (className == null) {
            return null;
        }
        try {
            // asSubclass throws ClassCastException for a class that does not extend
            // CctBackendFactory, and that exception propagates to the caller.
            factory = (CctBackendFactory) Class.forName(className).asSubclass(CctBackendFactory.class).getDeclaredConstructor((Class[]) null).newInstance((Object[]) null);
        } catch (ClassNotFoundException e) {
            Log.w("BackendRegistry", String.format("Class %s is not found.", new Object[]{className}), e);
            factory = null;
        } catch (IllegalAccessException e2) {
            Log.w("BackendRegistry", String.format("Could not instantiate %s.", new Object[]{className}), e2);
            factory = null;
        } catch (InstantiationException e3) {
            Log.w("BackendRegistry", String.format("Could not instantiate %s.", new Object[]{className}), e3);
            factory = null;
        } catch (NoSuchMethodException e4) {
            Log.w("BackendRegistry", String.format("Could not instantiate %s", new Object[]{className}), e4);
            factory = null;
        } catch (InvocationTargetException e5) {
            Log.w("BackendRegistry", String.format("Could not instantiate %s", new Object[]{className}), e5);
            factory = null;
        }
        return factory;
    }

    /**
     * Builds the element for the current parts and caches it in second. With exactly one pair, the
     * printer is used directly when the parser is the same object or null, and the parser is used
     * when the printer is null. Any other list, including an empty one or a pair of two different
     * objects, becomes a CompositeElement. Example: after only appendChar(':') the list is [lit,
     * lit], and that CharLiteral itself is returned.
     */
    public final Object getParserOrPrinter() {
        Object element = second;
        if (element == null) {
            if (((ArrayList) first).size() == 2) {
                Object printerPart = ((ArrayList) first).get(0);
                Object parserPart = ((ArrayList) first).get(1);
                if (printerPart != null) {
                    if (printerPart == parserPart || parserPart == null) {
                        element = printerPart;
                    }
                } else {
                    element = parserPart;
                }
            }
            if (element == null) {
                element = new CompositeElement((ArrayList) first);
            }
            second = element;
        }
        return element;
    }

    public final TimeFormatter toPrinter() {
        Object element = this.getParserOrPrinter();
        // A CompositeElement counts as a printer only when its printers array is non-null, and as
        // a parser only when its parsers array is non-null.
        TimePrinter printer = element instanceof TimePrinter && (!(element instanceof CompositeElement) || ((CompositeElement) element).printers != null) ? (TimePrinter) element : null;
        TimeParser parser = element instanceof TimeParser && (!(element instanceof CompositeElement) || ((CompositeElement) element).parsers != null) ? (TimeParser) element : null;
        // An element that can neither print nor parse cannot form a TimeFormatter.
        if (printer == null && parser == null) {
            throw new UnsupportedOperationException("Both printing and parsing not supported");
        }
        return new TimeFormatter(printer, parser);
    }

    public final DateParser toParser() {
        Object element = this.getParserOrPrinter();
        TimeParser parser = element instanceof TimeParser && (!(element instanceof CompositeElement) || ((CompositeElement) element).parsers != null) ? (TimeParser) element : null;
        if (parser == null) {
            throw new UnsupportedOperationException("Parsing is not supported");
        }
        // An adapter is unwrapped to the DateParser it holds, a DateParser is returned as is, and
        // any other TimeParser is wrapped in a new DateParser.
        DateParser dateParser = parser instanceof DateParserAdapter ? ((DateParserAdapter) parser).underlying : (parser instanceof DateParser ? (DateParser) parser : new DateParser(parser));
        return dateParser;
    }

    /**
     * Creates the extras map on first use. The key is FieldTag.class, so a later call replaces the
     * earlier tag.
     */
    public final void putExtra(FieldTagValue tag) {
        if (second == null) {
            second = new HashMap();
        }
        ((Map) second).put(FieldTag.class, tag);
    }

    /**
     * Only kind 17 lists its entries: the object's simple class name followed by the appendPair
     * strings joined with ", ", e.g. Foo{a=1, b=2}. Other kinds use Object.toString.
     */
    @Override
    public final String toString() {
        int kind = this.kind;
        if (kind != 17) {
            return super.toString();
        }
        StringBuilder stringBuilder = new StringBuilder(100);
        stringBuilder.append(second.getClass().getSimpleName());
        stringBuilder.append('{');
        int size = ((List) first).size();
        for (int i = 0; i < size; i++) {
            stringBuilder.append((String) ((List) first).get(i));
            if (i < size - 1) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.append('}').toString();
    }

    /**
     * Response code 0 adds the returned details to the list in first and logs them; any other code
     * only logs the result. The latch of the SkuDetailsQueryTask in second is counted down in both
     * cases, so a waiting thread is released whether or not the query succeeded.
     */
    public final void onSkuDetailsResponse(BillingResult response, ArrayList arrayList) {

        if (response.responseCode == 0) {

            List details = (List) this.first;
            details.addAll(arrayList);
            StringBuilder stringBuilder = new StringBuilder("querySubscriptionSkuDetails returned: ");
            stringBuilder.append(first);
            Log.i(FormatterBuilder.class.getSimpleName(), stringBuilder.toString());
        } else {
            StringBuilder stringBuilder2 = new StringBuilder("querySubscriptionSkuDetails returned an error: ");
            stringBuilder2.append(response);
            Log.w(FormatterBuilder.class.getSimpleName(), stringBuilder2.toString());
        }
        ((SkuDetailsQueryTask) this.second).skuLatch.countDown();

    }

    public final void throwNotSupported() {
        ((DialogHandler) ((DialogOwner) second).handler).getClass();
        throw null;
    }

    /**
     * Looks up a cached status for the client's minimum version, where -1 marks a miss. On a miss,
     * a cached 0 for any higher version is reused as 0; otherwise the checker in second is asked.
     * Either result is then cached under this version. Example: with {20: 0} cached, version 15
     * returns 0 without calling the checker, while version 25 does call it.
     */
    public final int getPlayServicesStatus(Context context, ApiClient client) {
        Checks.notNull(context);
        Checks.notNull(client);
        int minVersion = client.getMinVersion();
        int i = ((SparseIntArray) this.first).get(minVersion, -1);
        if (i == -1) {
            int index = 0;
            while (true) {
                if (index >= ((SparseIntArray) this.first).size()) {
                    i = -1;
                    break;
                }
                int keyAt = ((SparseIntArray) this.first).keyAt(index);
                if (keyAt > minVersion && ((SparseIntArray) this.first).get(keyAt) == 0) {
                    i = 0;
                    break;
                }
                index++;
            }
            if (i == -1) {
                i = ((AvailabilityChecker) this.second).check(context, minVersion);
            }
            ((SparseIntArray) this.first).put(minVersion, (int) i);
            return i;
        }
        return i;
    }

}
