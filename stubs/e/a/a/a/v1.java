// Stand-in for the player library that RadioService uses (no registry serves these names): only the members it calls.
// Only named by the listener: playback parameters.
package e.a.a.a;

public class v1 {
}
