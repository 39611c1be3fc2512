// Stand-in for the Play services library marker that keeps an API for SDK callers; no behaviour.
package annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkApi {
}
