// Stand-in for the platform SDK's compile-time annotation of the same name (present only in the
// SDK's android.jar, not in any served library): marks a value that is never null.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
