package components;

/** Where a component's dependencies are looked up. */
public interface ComponentLookup {
}
