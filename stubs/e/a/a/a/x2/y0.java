// Stand-in for the player library that RadioService uses (no registry serves these names): only the members it calls.
// Only named by the listener: track groups.
package e.a.a.a.x2;

public class y0 {
}
