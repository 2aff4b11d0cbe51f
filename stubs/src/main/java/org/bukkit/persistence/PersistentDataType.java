// Stand-in for the Paper server API (org.bukkit.persistence), not the real server.
package org.bukkit.persistence;

/** The stand-in has only the primitive types the plugin stores: the value is stored as it is. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    /**
     * Paper also declares getPrimitiveType, toPrimitive and fromPrimitive.
     */
    Class<C> getComplexType();

    /** A type whose primitive and complex forms are the same class. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }
    }
}
