package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzazh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;

/**
 * Static helpers for string building, Thrift writes, parcel reads and small collection setup.
 */
public class CodeHelpers {

    /**
     * Logs {@code first + second} as a warning under {@code tag}.
     */
    public static void logWarning(String first, String second, String tag) {
        // The message comes before the tag here, unlike Log.w itself.
        Log.w(tag, first + second);
    }

    /**
     * Writes the beginning of a struct with the given name.
     */
    public static void beginStruct(final String name, final TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct(name));
    }

    /**
     * Writes a struct with no members:
     *   * write struct begin
     *   * write field stop
     *   * write struct end
     */
    public static void writeEmptyStruct(final String name, final TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct(name));
        // The field stop is required even with no fields, or the reader cannot find the struct
        // end.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Appends {@code first}, {@code delim} and {@code second} to {@code buffer}.
     */
    public static void appendJoinedWithChar(final StringBuilder buffer, final String first,
                                            final char delim, final String second) {
        buffer.append(first).append(delim).append(second);
    }

    /**
     * Appends the four strings to {@code buffer} in order.
     */
    public static void appendAll(final StringBuilder buffer,
                                 final String t1, final String t2, final String t3, final String t4) {
        buffer.append(t1).append(t2).append(t3).append(t4);
    }

    /**
     * Adds the four strings to {@code list} in order.
     */
    public static void addAllStrings(final ArrayList list,
                                     final String t1, final String t2, final String t3, final String t4) {
        list.add(t1);
        list.add(t2);
        list.add(t3);
        list.add(t4);
    }

    /**
     * Writes an exception message: message begin on {@code otube}, the exception on {@code oprot},
     * then message end and a transport flush on {@code otube}.
     */
    public static void writeExceptionMessage(final TProtocol otube,
                                             final TMessage msgBegin,
                                             final TApplicationException x,
                                             final TProtocol oprot) throws TException {
        // Begin, end and flush go to otube while the body goes to oprot; these should be the same
        // protocol for the message to be well formed.
        otube.writeMessageBegin(msgBegin);
        x.write(oprot);
        otube.writeMessageEnd();
        // The flush sends the message at once rather than leaving it buffered.
        otube.getTransport().flush();
    }

    /**
     * Reports the error through {@code zzazh.zzc} and returns a new {@link RemoteException}.
     */
    public static RemoteException createRemoteException(final String tag, final Throwable ex) {
        // The error is reported before the RemoteException is built, and the returned exception
        // carries no message or cause.
        zzazh.zzc(tag, ex);
        return new RemoteException();
    }

    /**
     * Reads an {@link IObjectWrapper} from the parcel's strong binder, then recycles the parcel.
     */
    public static IObjectWrapper readObjectWrapper(final Parcel in) {
        IObjectWrapper obj = IObjectWrapper.Stub.asInterface(in.readStrongBinder());
        // The parcel must not be used after this call.
        in.recycle();
        return obj;
    }

    /**
     * Applies {@code fn} to {@code str.charAt(idx)}.
     */
    public static Object applyToChar(final CharSequence str, final int idx, final Function1 fn){
        // The char is boxed to Character before fn sees it; idx out of range throws.
        return fn.invoke(str.charAt(idx));
    }

    /**
     * length only sets the starting capacity; the result is s followed by i, e.g. ("id", 7) gives
     * "id7".
     */
    public static String buildStringInt(int length, String s, int i ){
        return new StringBuilder(length).append(s).append(i).toString();
    }

    /**
     * capacity is only a sizing hint; ("a", 1, "b", 2) gives "a1b2".
     */
    public static String concatMixedFive(final int capacity,
                                         final String s1, final int i1,
                                         final String s2, final int i2 ){
        return new StringBuilder(capacity).append(s1).append(i1).append(s2).append(i2).toString();
    }

    /**
     * capacity is only a sizing hint; the result is a followed by b.
     */
    public static String concatWithCapacity(int capacity, String a, String b ){
        return new StringBuilder(capacity).append(a).append(b).toString();
    }

    /**
     * Returns {@code (a - b) * c + d}.
     */
    public static float linearMap(float a, float b, float c, float d) {
        // For example (5, 2, 3, 1) gives 10.
        return (a - b) * c + d;
    }

    /**
     * Returns {@code a * b / c + d} using integer arithmetic.
     */
    public static int proportionalInt(int a, int b, int c, int d) {
        // Division truncates toward zero after the multiply, e.g. (5, 3, 2, 1) gives 8; c of zero
        // throws ArithmeticException and a*b can overflow.
        return a*b/c + d;
    }

    /**
     * Returns {@code new StringBuilder(len).append(a).append(b).append(c).toString()}.
     */
    public static String joinThree(int len, String a, String b, String c) {
        return new StringBuilder(len).append(a).append(b).append(c).toString();
    }

    /**
     * Returns {@code new StringBuilder(len).append(a).append(b).append(c).append(d).toString()}.
     */
    public static String joinFour(int len, String a, String b, String c, String d) {
        return new StringBuilder(len).append(a).append(b).append(c).append(d).toString();
    }

    /**
     * Appends the RecyclerView's exception label to the builder and returns the builder's contents.
     *
     * @param builder the StringBuilder to be appended to
     */
    public static String appendExceptionLabel(final RecyclerView recyclerView,
                                              final StringBuilder builder) {
        // The builder keeps the appended label, so the caller sees it changed.
        // exceptionLabel() is package-private; this is the label it builds, from public getters.
        builder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter()
                + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return builder.toString();
    }

    public static String concatStringInt(String prefix, int value) {
        // A null prefix yields the text "null" before the value.
        return prefix + value;
    }

    public static String concatStringIntString(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static String concatStringLong(String prefix, long value) {
        return prefix + value;
    }
    public static String concatStringFragment(String prefix, Fragment fragment, String suffix) {
        // The fragment is formatted with its toString.
        return prefix + fragment + suffix;
    }
    public static String concatStrings(String prefix, String value) {
        return prefix + value;
    }
    public static String concatThreeStrings(String a, String b, String c) {
        return a + b + c;
    }

    /** Appends {@code a + b} to {@code buf} and returns the resulting string. */
    public static String appendTwo(StringBuilder buf, String a, String b) {
        // buf is changed in place and also returned as a string.
        return buf.append(a).append(b).toString();
    }

    /** Returns {@code String.valueOf(prefix).length() + offset}. */
    public static int lengthPlus(String prefix, int offset) {
        // String.valueOf turns a null prefix into "null", giving 4 + offset rather than throwing.
        return String.valueOf(prefix).length() + offset;
    }

    /** Appends {@code a + b + c} to {@code buf} and returns the resulting string. */
    public static String appendThree(StringBuilder buf, String a, String b, String c) {
        return buf.append(a).append(b).append(c).toString();
    }

    /** Returns {@code new StringBuffer(accum).append(prefix)}. */
    public static StringBuffer newStringBuffer(String accum, String prefix) {
        // accum is the initial content, not a capacity.
        return new StringBuffer(accum).append(prefix);
    }

    /** Returns {@code new StringBuilder(capacity).append(a)...d} — pre-sized builder for 4 string parts. */
    public static StringBuilder newSizedBuilder(int capacity, String a, String b, String c, String d) {
        return new StringBuilder(capacity).append(a).append(b).append(c).append(d);
    }

    /** Returns {@code new StringBuilder().append(prefix)} — single-segment builder. */
    public static StringBuilder newBuilderFrom(String prefix) {
        return new StringBuilder().append(prefix);
    }

    /** Returns {@code new StringBuilder().append(prefix).append(number).append(suffix)}. */
    public static StringBuilder newBuilderWithInt(String prefix, int number, String suffix) {
        return new StringBuilder().append(prefix).append(number).append(suffix);
    }

    /** Returns {@code new StringBuilder().append(a).append(b)} — two-segment builder. */
    public static StringBuilder newBuilderPair(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    /** Returns {@code new StringBuilder().append(a).append(b).append(c)} — three-segment builder. */
    public static StringBuilder newBuilderTriple(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    /** Returns {@code new StringBuilder().append(a)...e} — five-segment builder. */
    public static StringBuilder newBuilderQuint(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    /** Creates a fresh {@link ArrayList}, inserts it under {@code key} in the given map, and returns it. */
    public static ArrayList putNewListLinked(LinkedHashMap map, Object key) {
        ArrayList list = new ArrayList();
        // Any list already under key is replaced.
        map.put(key, list);
        return list;
    }

    /** Creates a fresh {@link ArrayList}, inserts it under {@code key} in the given map, and returns it. */
    public static ArrayList putNewListMap(Map map, Object key) {
        ArrayList list = new ArrayList();
        // Any list already under key is replaced.
        map.put(key, list);
        return list;
    }

    /** Creates a {@link Bundle} with a single string key-value pair. */
    public static Bundle bundleOf(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    /** Creates a {@link HashMap} with a single string key-value entry. */
    public static HashMap mapOf(String key, String value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    /** Creates a {@link ServiceCommandError} with the given code, description, and data, then posts it to the listener. */
    public static void postServiceError(int code, String desc, Object data, ResponseListener listener) {
        // Delivery of the error goes through Util.postError to the listener.
        Util.postError(listener, new ServiceCommandError(code, desc, data));
    }
}
