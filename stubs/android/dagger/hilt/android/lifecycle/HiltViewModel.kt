/*
 * Stand-in for hilt-android's marker annotation; the app maps view models to factories itself.
 */
package dagger.hilt.android.lifecycle

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class HiltViewModel
