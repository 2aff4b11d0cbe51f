// Stand-in for the Paper server API (org.bukkit.event.block), not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** Fired before a player breaks a block; the block still has its old type while handlers run. */
public class BlockBreakEvent extends BlockEvent implements Cancellable {
    /**
     * Paper's constructor also takes the breaking player; this stub has no getPlayer().
     */
    public BlockBreakEvent(Block block) {
        super(block);
    }
}
