// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;

public final class StandInBlockDisplay extends StandInDisplay implements BlockDisplay {
    private BlockData block = Material.AIR.createBlockData();

    StandInBlockDisplay(StandInWorld world, Location location, UUID uuid, int entityId) {
        super(world, location, uuid, entityId, "block_display");
    }

    @Override
    public BlockData getBlock() {
        return block.clone();
    }

    @Override
    public void setBlock(BlockData block) {
        this.block = block.clone();
    }
}
