// Stand-in for the Paper server API (org.bukkit.event.block), not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** Fired after the redstone power at the block changed. */
public class BlockRedstoneEvent extends BlockEvent {
    /**
     * Paper's constructor also takes the old and new current; this stub carries no current.
     */
    public BlockRedstoneEvent(Block block) {
        super(block);
    }
}
