/*
 * Serves several unrelated callbacks. The payload holds each use's state: a ProfileInstallReceiver
 * for install results, a fragment for billing setup, a ByteBuffer for reading, WriterSettings for
 * writing, or a collection or typeface helper chosen by kind. For font loading, createTypeface
 * picks a FontEntry through findBestFont and selectBestMatch, then loads it through a temporary
 * file in createFromStream. Every payload-based method casts payload, so calling one on an
 * instance built with another payload type throws ClassCastException.
 */
package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.compose.ui.platform.l_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.billing.BackgroundCheckTask;
import app.billing.SubscriptionListCallback;
import app.billing.SubscriptionListFragment;
import app.compat.TypefaceApi29;
import app.compat.TypefaceApi30;
import app.compat.TypefaceBase;
import coroutines.OperationProjection;
import app.core.UninitializedValue;
import app.fontprovider.FontEntry;
import app.model.DataNode;
import app.output.NodeWriter;
import app.output.WriterSettings;
import app.profile.InstallCallback;
import app.billingclient.BillingResult;
import app.purchase.BillingSetupListener;
import app.util.TypefaceCompatUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.lansaria.mobileelogbook.fragments.RootFragment;

public class ProfileTypefaceHelper implements InstallCallback, BillingSetupListener {
    /**
     * onSetupFinished switches on this (13 versus any other value), and the one-argument
     * constructor picks the payload from it.
     */
    public final int kind;
    public Object payload;

    /*
     * Style bit 1 asks for bold (weight 700, else 400), bit 2 for italic.
     * A weight difference counts twice, an italic mismatch once; the lowest score wins.
     * Entries of other kinds count as weight 0 and not italic.
     */
    public static Object selectBestMatch(Object[] fonts, int style, l_2 accessor) {
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean targetItalic = (style & 2) != 0;
        Object best = null;
        int bestScore = Integer.MAX_VALUE;
        // Example: style 3 targets weight 700 italic. A 400 upright FontEntry scores 300*2+1 =
        // 601, while a 700 italic entry scores 0 and wins.
        for (Object font : fonts) {
            int mode = accessor.a;
            int weight;
            switch (mode) {
                case 0:
                    weight = ((FontEntry) font).weight;
                    break;
                default:
                    weight = 0;
                    break;
            }
            int score = Math.abs(weight - targetWeight) * 2;
            boolean italic;
            switch (mode) {
                case 0:
                    italic = ((FontEntry) font).italic;
                    break;
                default:
                    italic = false;
                    break;
            }
            score += italic == targetItalic ? 0 : 1;
            // The strict comparison keeps the earliest of equally scored fonts; an empty array
            // returns null.
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    @Override
    public final void onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public final void onResult(int code, Object data) {
        // Forwards the result to the shared delegate first, then records the code on the payload,
        // which must be a ProfileInstallReceiver for this call.
        OperationProjection.delegate.onResult(code, data);
        ((ProfileInstallReceiver) this.payload).setResultCode(code);
    }

    public Typeface createTypeface(Context context, FontEntry[] fonts, int style) {
        InputStream inputStream = null;
        if (fonts.length < 1) {
            return null;
        }
        FontEntry font = findBestFont(style, fonts);
        try {
            // The font's uri is opened through the content resolver, and closeQuietly in the
            // finally block runs on every exit path.
            inputStream = context.getContentResolver().openInputStream(font.uri);
            return createFromStream(context, inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            TypefaceCompatUtil.closeQuietly(inputStream);
        }
    }

    public Typeface createFromStream(Context context, InputStream inputStream) {
        // Typeface.createFromFile needs a path, so the stream is first copied to a temporary file;
        // null means no temp file could be obtained.
        File tempFile = TypefaceCompatUtil.getTempFile(context);
        if (tempFile == null) {
            return null;
        }
        Typeface typeface = null;
        try {
            if (TypefaceCompatUtil.copyToFile(tempFile, inputStream)) {
                typeface = Typeface.createFromFile(tempFile.getPath());
            }
        } catch (RuntimeException e) {
            tempFile.delete();
            return null;
        } catch (Throwable th) {
            tempFile.delete();
            throw th;
        }
        tempFile.delete();
        return typeface;
    }

    public final void onSetupFinished(BillingResult outcome) {
        switch (this.kind) {
            // Kind 13 treats payload as a SubscriptionListFragment. On response code 0, a new
            // SubscriptionListCallback is stored in its purchaseTask and run with the fragment's
            // accountId as its only argument.
            case 13: {
                Log.i(getClass().getSimpleName(),
                    "onBillingSetupFinished finished with "
                        + outcome);
                if (outcome.responseCode == 0) {
                    String[] args = new String[1];
                    SubscriptionListFragment subscriptionListFragment
                        = (SubscriptionListFragment) this.payload;
                    int defaultCode = SubscriptionListFragment.DEFAULT_CODE;
                    SubscriptionListCallback purchaseTask = subscriptionListFragment.purchaseTask
                        = new SubscriptionListCallback(subscriptionListFragment,
                            subscriptionListFragment.getActivity());
                    args[0] = subscriptionListFragment.accountId;
                    purchaseTask.execute(args);
                } else {
                    Log.w(getClass().getSimpleName(),
                        "Failed to set up billing with "
                            + outcome);
                }
                return;
            }
            // Every other kind treats payload as a RootFragment and, on response code 0, runs a
            // BackgroundCheckTask on AsyncTask.THREAD_POOL_EXECUTOR.
            default: {
                Log.i(getClass().getSimpleName(),
                    "onBillingSetupFinished finished with "
                        + outcome);
                if (outcome.responseCode == 0) {
                    new BackgroundCheckTask((RootFragment) this.payload, 1, 0)
                        .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            new Void[]{null});
                } else {
                    Log.w(getClass().getSimpleName(),
                        "Failed to start billing client: "
                            + outcome);
                }
                return;
            }
        }
    }

    public FontEntry findBestFont(int style, FontEntry[] fonts) {
        return (FontEntry) selectBestMatch(fonts, style, new l_2(0));
    }

    public final void skipBytes(int count) {
        // Casting to Buffer binds the call to Buffer.position(int), avoiding the ByteBuffer
        // override added in Java 9. A position past the limit throws IllegalArgumentException.
        ByteBuffer buffer = (ByteBuffer) this.payload;
        ((Buffer) buffer).position(buffer.position() + count);
    }

    public final long readUnsignedInt() {
        // Reads four bytes in the buffer's order and masks them to 32 bits so the result stays
        // non-negative: bytes FF FF FF FF give 4294967295 rather than -1.
        return ((ByteBuffer) this.payload).getInt() & 0xFFFFFFFFL;
    }

    public final void writeTo(DataNode node, BufferedWriter bufferedWriter)
        throws IOException {
        Object obj = this.payload;
        // Payload must be WriterSettings; its indent, line break, quoting and escaping settings
        // configure a new NodeWriter for this one call.
        NodeWriter nodeWriter = new NodeWriter(bufferedWriter,
            ((WriterSettings) obj).indent,
            ((WriterSettings) obj).lineBreak,
            ((WriterSettings) obj).quoting,
            ((WriterSettings) obj).escaping);
        // Write, then finish, then flush, so buffered output reaches bufferedWriter before the
        // method returns.
        nodeWriter.write(node);
        nodeWriter.finish();
        nodeWriter.out.flush();
    }

    public ProfileTypefaceHelper(int numberToFind, Object givenIntent) {
        this.kind = numberToFind;
        this.payload = givenIntent;
    }

    // Each kind starts with its own payload.
    public ProfileTypefaceHelper(int numberToFind) {
        this.kind = numberToFind;
        // Kind 2 gets a ConcurrentHashMap, 3 a typeface helper chosen by SDK level, 7 a HashMap, 8
        // an ArrayList and 10 null. Any other kind gets an UninitializedValue built with 0 on API
        // 28 and above, else with 1.
        if (numberToFind != 2) {
            if (numberToFind != 3) {
                if (numberToFind != 7) {
                    if (numberToFind != 8) {
                        if (numberToFind != 10) {
                            this.payload = Build.VERSION.SDK_INT >= 28
                                ? new UninitializedValue(0)
                                : new UninitializedValue(1);
                            return;
                        } else {
                            this.payload = null;
                            return;
                        }
                    } else {
                        this.payload = new ArrayList();
                        return;
                    }
                }
                this.payload = new HashMap();
                return;
            } else {
                this.payload = Build.VERSION.SDK_INT >= 30
                    ? new TypefaceApi30()
                    : Build.VERSION.SDK_INT >= 29
                        ? new TypefaceApi29()
                        : new TypefaceBase();
                return;
            }
        }
        this.payload = new ConcurrentHashMap();
    }

    public ProfileTypefaceHelper(ByteBuffer buffer) {
        // The buffer's byte order is switched to big-endian in place, so the caller's buffer
        // changes too.
        this.kind = 6;
        this.payload = buffer;
        buffer.order(ByteOrder.BIG_ENDIAN);
    }
}
