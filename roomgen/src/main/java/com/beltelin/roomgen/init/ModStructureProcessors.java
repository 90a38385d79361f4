/*
 * Puts the existing TYPE constants of the two processor classes into a deferred register under
 * beltelin_roomgen, as ids cutout and command_block.
 */
package com.beltelin.roomgen.init;

import com.beltelin.roomgen.placement.CommandBlockProcessor;
import com.beltelin.roomgen.placement.CutoutProcessor;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers custom {@link StructureProcessorType}s used by the roomgen
 * template-paste pipeline.
 *
 * <h3>Processors registered</h3>
 * <ul>
 *   <li>{@link #CUTOUT}: {@link CutoutProcessor}.</li>
 *   <li>{@link #COMMAND_BLOCK}: {@link CommandBlockProcessor}.</li>
 * </ul>
 */
public final class ModStructureProcessors {

    /**
     * Registries.f_256983_ is the registry key that this register writes into.
     */
    public static final DeferredRegister<StructureProcessorType<?>> PROCESSORS =
            DeferredRegister.create(
                    Registries.f_256983_,
                    "beltelin_roomgen");

    /**
     * The supplier hands back the existing CutoutProcessor.TYPE, so the registry holds that same
     * instance.
     */
    public static final RegistryObject<StructureProcessorType<CutoutProcessor>> CUTOUT =
            PROCESSORS.register("cutout", () -> CutoutProcessor.TYPE);

    /**
     * Registered as beltelin_roomgen:command_block, returning CommandBlockProcessor.TYPE as it
     * stands.
     */
    public static final RegistryObject<StructureProcessorType<CommandBlockProcessor>> COMMAND_BLOCK =
            PROCESSORS.register("command_block", () -> CommandBlockProcessor.TYPE);

    private ModStructureProcessors() {}
}
