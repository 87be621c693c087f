// Stand-in for the player library that RadioService uses (no registry serves these names): only the members it calls.
// Only named by the listener: media metadata.
package e.a.a.a;

public class m1 {
}
