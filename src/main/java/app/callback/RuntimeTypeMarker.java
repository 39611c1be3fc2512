package app.callback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the model classes whose type is read at run time. */
@Retention(RetentionPolicy.RUNTIME)
public @interface RuntimeTypeMarker {
}
