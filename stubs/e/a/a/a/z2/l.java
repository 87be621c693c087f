// Stand-in for the player library that RadioService uses (no registry serves these names): only the members it calls.
// Only named by the listener: track selections.
package e.a.a.a.z2;

public class l {
}
