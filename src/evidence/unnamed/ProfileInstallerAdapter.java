/*
 * Implements five interfaces in one class whose behavior is picked by an int type tag, which is
 * fixed to 14 when the object is built from an AdapterHost. The three view model factory methods
 * funnel from key to class-with-extras to class and end in ViewModels.create, ignoring extras. The
 * class also compares PersistedState snapshots field by field, logs profile install failures
 * unless the tag is 4, builds sharing delegates, and names tags 12 and 13 in toString.
 */
package unnamed;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.ui.platform.AndroidClipboardManager_androidKt;

public class ProfileInstallerAdapter implements ViewModelFactory, ExtrasFactory, SnapshotMutationPolicy, InstallResultListener, ExtrasAware {
    public static ProfileInstallerAdapter defaultInstance;
    public static ProfileInstallerAdapter alternateInstance;
    public final int type;

    /**
     * The host is not kept; only the tag is set.
     */
    public ProfileInstallerAdapter(AdapterHost host) {
        this.type = 14;
    }

    public ProfileInstallerAdapter(int type) {
        this.type = type;
    }

    private final void onDiagnostic(int code, Object data) {
    }

    @Override
    public ViewModelBase createForClass(Class modelClass) {
        return ViewModels.create(modelClass);
    }

    @Override
    public Delegate createDelegate(MutableIntBufferState buffer) {
        // Tag 12 gets an EagerDelegate with no buffer; every other tag wraps the buffer in a
        // BufferHolder whose second slot is null.
        if (this.type != 12) {
            return new DelegateImpl(new BufferHolder(buffer, null));
        }
        return new EagerDelegate();
    }

    @Override
    public ViewModelBase createWithExtras(Class modelClass, ModelExtras extras) {
        return createForClass(modelClass);
    }

    @Override
    public ViewModelBase createFromKey(ModelClassKey key, ModelExtras extras) {
        // The key's type field is used as the model class, so the result matches createForClass
        // for that class.
        return createWithExtras(key.type, extras);
    }

    public boolean matchesText(CharSequence query) {
        return false;
    }

    @Override
    public boolean equivalent(Object a, Object b) {
        PersistedState first = (PersistedState) a;
        PersistedState second = (PersistedState) b;
        // Two non-null states are equivalent only if id, name, start, end and flags all match,
        // with names compared through Equality.areEqual. Otherwise both must be null, so null with
        // null is true and null with a state is false.
        if (first != null && second != null) {
            return first.id == second.id && Equality.areEqual(first.name, second.name) && first.start == second.start && first.end == second.end && first.flags == second.flags;
        }
        return (first == null) == (second == null);
    }

    @Override
    public void logInstallResult(int result, Object error) {
        String resultName;
        if (this.type != 4) {
            // Code 9 and any unknown code map to an empty name.
            switch (result) {
                case 1:
                    resultName = "RESULT_INSTALL_SUCCESS";
                    break;
                case 2:
                    resultName = "RESULT_ALREADY_INSTALLED";
                    break;
                case 3:
                    resultName = "RESULT_UNSUPPORTED_ART_VERSION";
                    break;
                case 4:
                    resultName = "RESULT_NOT_WRITABLE";
                    break;
                case 5:
                    resultName = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                    break;
                case 6:
                    resultName = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                    break;
                case 7:
                    resultName = "RESULT_IO_EXCEPTION";
                    break;
                case 8:
                    resultName = "RESULT_PARSE_EXCEPTION";
                    break;
                case 10:
                    resultName = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                    break;
                case 11:
                    resultName = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                    break;
                default:
                    resultName = "";
                    break;
            }
            // Only codes 6, 7 and 8 reach the log, at error level with error cast to Throwable;
            // every other code gets a name that is then dropped.
            if (result == 6 || result == 7 || result == 8) {
                Log.e("ProfileInstaller", resultName, (Throwable) error);
            }
        }
    }

    public void shareContent(TypefaceHolder typefaceHolder, int flags, Bundle bundle) {
        Bundle bundleCopy;
        // On API 25 and above with bit 0 of flags set, permission is requested first; if that
        // throws, the method returns before building any clip or releasing permission.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((ContentHolder) typefaceHolder.contentHolder).requestPermission();
            } catch (Exception e) {
                e.toString();
                return;
            }
            Object linkUri = ((ContentHolder) typefaceHolder.contentHolder).getLinkUri();
            // A null link URI fails here with a NullPointerException.
            linkUri.getClass();
            Parcelable parcelable = (Parcelable) linkUri;
            // A new Bundle is made, copying the caller's bundle when one is given, so the extra
            // never lands in the caller's bundle.
            if (bundle == null) {
                bundleCopy = new Bundle();
            } else {
                bundleCopy = new Bundle(bundle);
            }
            bundleCopy.putParcelable("EXTRA_INPUT_CONTENT_INFO", parcelable);
            bundle = bundleCopy;
        }
        ContentHolder contentHolder = (ContentHolder) typefaceHolder.contentHolder;
        AndroidClipboardManager_androidKt.toClipEntry(new ClipData(contentHolder.getDescription(), new ClipData.Item(contentHolder.getUri())));
        AndroidClipboardManager_androidKt.toClipMetadata(contentHolder.getDescription());
        contentHolder.releasePermission();
        if (bundle == null) {
            bundle = Bundle.EMPTY;
        }
    }

    @Override
    public String toString() {
        // Tags 12 and 13 print as SharingStarted names; any other tag falls back to
        // Object.toString.
        switch (this.type) {
            case 12:
                return "SharingStarted.Eagerly";
            case 13:
                return "SharingStarted.Lazily";
            default:
                return super.toString();
        }
    }
}
