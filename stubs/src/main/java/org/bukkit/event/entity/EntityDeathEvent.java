// Stand-in for the Paper server API (org.bukkit.event.entity), not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/** A living entity dies. (The real class extends EntityEvent.) */
public class EntityDeathEvent extends Event {
    protected final LivingEntity entity;

    /**
     * Unlike Paper's, this event has no drops or dropped experience.
     */
    public EntityDeathEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
