/*
 * Stand-in for the data binding runtime (android.databinding), which no served release provides
 * with this API: only the members that the app calls.
 */
package android.databinding;

public interface DataBindingComponent {
}
