// Stand-in for Minecraft's ClassInstanceMultiMap (intermediary class_3509): instances, also listed per class.
package net.minecraft;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class class_3509<T> extends AbstractCollection<T> {
    private final Map<Class<?>, List<T>> field_15636 = new HashMap<>();
    private final List<T> field_15635 = new ArrayList<>();

    public class_3509(Class<T> baseClass) {
        field_15636.put(baseClass, field_15635);
    }

    @Override
    public boolean add(T instance) {
        boolean added = false;
        for (Map.Entry<Class<?>, List<T>> entry : field_15636.entrySet()) {
            if (entry.getKey().isInstance(instance)) {
                added |= entry.getValue().add(instance);
            }
        }
        return added;
    }

    @Override
    public boolean remove(Object instance) {
        boolean removed = false;
        for (Map.Entry<Class<?>, List<T>> entry : field_15636.entrySet()) {
            if (entry.getKey().isInstance(instance)) {
                removed |= entry.getValue().remove(instance);
            }
        }
        return removed;
    }

    /** find */
    @SuppressWarnings("unchecked")
    public <S> Collection<S> method_14404(Class<S> type) {
        // Minecraft throws IllegalArgumentException when type is not a subtype of the base class;
        // this stub has no such check and caches a list for any type.
        List<T> found = field_15636.computeIfAbsent(type,
                key -> new ArrayList<>(field_15635.stream().filter(key::isInstance).toList()));
        return (Collection<S>) Collections.unmodifiableCollection(found);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(field_15635).iterator();
    }

    /** getAllInstances */
    public List<T> method_34897() {
        return List.copyOf(field_15635);
    }

    @Override
    public int size() {
        return field_15635.size();
    }
}
