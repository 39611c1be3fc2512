package androidx.databinding;

/** The binding component that the data-binding build generates; no binding adapters are used. */
public interface DataBindingComponent {
}
