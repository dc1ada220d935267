package instances;

import components.ComponentLookup;

/** Makes a component's instance. */
public interface InstanceFactory {
    Object getTarget(ComponentLookup lookup);
}
