/*
 * Loads typefaces for a list of font requests and caches them under a key built from the request
 * ids. loadFontSync first checks a 16-entry cache, otherwise fetches font data, folds the fetch
 * status and the per-font result codes into one status, and on success builds a Typeface, caches
 * it and returns it. Any non-zero status comes back as a TypefaceResult that holds only that code.
 * The executor, lock and pending-request map are created once, when the class is initialised.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class FontLoader {
    public static final BoundedCache typefaceCache;
    public static final ThreadPoolExecutor fontExecutor;
    public static final Object fetchLock;
    public static final PendingRequestMap pendingRequests;

    static {
        typefaceCache = new BoundedCache(16);
        WorkerThreadFactory threadFactory = new WorkerThreadFactory();
        // The pool runs at most one worker thread and keeps no idle one: after 10 seconds without
        // work the thread ends, and the unbounded deque holds every task waiting behind the
        // running one.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        fontExecutor = threadPoolExecutor;
        fetchLock = new Object();
        pendingRequests = new PendingRequestMap(0);
    }

    public static String buildCacheKey(List requests) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < requests.size(); ++i) {
            FontRequestSpec request = (FontRequestSpec) requests.get(i);
            // Each id is followed by -0 and ids are joined with semicolons: ids a and b give
            // a-0;b-0, and an empty list gives an empty key.
            stringBuilder.append(request.id);
            stringBuilder.append("-0");
            if (i >= requests.size() - 1) continue;
            stringBuilder.append(";");
        }
        return stringBuilder.toString();
    }

    public static TypefaceResult loadFontSync(String key, Context context, List requests) {
        BoundedCache cache = typefaceCache;
        TraceSections.begin("getFontSync");
        try {
            FetchResult fetched;
            Typeface typeface = (Typeface) cache.get(key);
            // A cache hit returns at once; the finally below still closes the trace section opened
            // above.
            if (typeface != null) {
                return new TypefaceResult(typeface);
            }
            try {
                fetched = FontFetcher.fetchFonts(context, requests);
            }
            catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // A missing package is reported as status -1.
                return new TypefaceResult(-1);
            }
            List fonts = fetched.fonts;
            int statusCode = fetched.statusCode;
            // Status starts at -3. A fetch status of 1 becomes -2 and any other non-zero fetch
            // status stays -3. On fetch success, a null or empty first font array gives 1;
            // otherwise the first font with a non-zero code sets the status, with negative codes
            // mapped to -3. For example, codes 0, 3, 0 give 3.
            int status = -3;
            if (statusCode != 0) {
                if (statusCode == 1) {
                    status = -2;
                }
            } else {
                FontResult[] fontResults = (FontResult[]) fonts.get(0);
                if (fontResults != null && fontResults.length != 0) {
                    status = 0;
                    for (FontResult font : fontResults) {
                        int code = font.resultCode;
                        if (code == 0) continue;
                        status = code < 0 ? -3 : code;
                        break;
                    }
                } else {
                    status = 1;
                }
            }
            if (status != 0) {
                return new TypefaceResult(status);
            }
            Typeface created;
            // The fallback builder is used only for more than one font array on API 29 and later;
            // in every other case only the first array is used.
            if (fonts.size() <= 1 || Build.VERSION.SDK_INT < 29) {
                FontResult[] fontResults = (FontResult[]) fonts.get(0);
                TraceSections.begin("TypefaceCompat.createFromFontInfo");
                try {
                    created = TypefaceSupport.factory.createFromFontInfo(context, fontResults);
                }
                finally {
                    Trace.endSection();
                }
            } else {
                TraceSections.begin("TypefaceCompat.createFromFontInfoWithFallback");
                try {
                    created = TypefaceSupport.factory.createFromFontInfoWithFallback(context, fonts);
                }
                finally {
                    Trace.endSection();
                }
            }
            if (created != null) {
                cache.put(key, created);
                return new TypefaceResult(created);
            }
            // A null typeface is not cached and is reported as -3.
            return new TypefaceResult(-3);
        }
        finally {
            Trace.endSection();
        }
    }
}
