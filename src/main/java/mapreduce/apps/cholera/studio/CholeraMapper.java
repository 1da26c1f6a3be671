/*
 * Assigns each death to exactly one pump, so summing the 1s for each key counts deaths by nearest
 * pump.
 */
package mapreduce.apps.cholera.studio;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BiConsumer;

import mapreduce.apps.cholera.core.CholeraDeath;
import mapreduce.apps.cholera.core.WaterPump;
import mapreduce.framework.core.Mapper;

/**
 * Emits (the pump closest to the death, 1); of pumps at the same distance, the first wins.
 */
public class CholeraMapper implements Mapper<CholeraDeath, WaterPump, Integer> {
    @Override
    public void map(final CholeraDeath death, final BiConsumer<WaterPump, Integer> keyValuePairConsumer) {
        // Recomputes the distance to every pump for each death, eight per death. get cannot fail
        // because the enum is not empty.
        final WaterPump closestPump = Arrays.stream(WaterPump.values())
                .min(Comparator.comparingDouble((final WaterPump pump) -> death.getLocation().getDistanceTo(pump.getLocation())))
                .get();
        keyValuePairConsumer.accept(closestPump, 1);
    }
}
