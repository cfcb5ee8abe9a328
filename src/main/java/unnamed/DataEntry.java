/*
 * Holds an id, a name and an optional payload; a null payload reads as an empty array, so size is
 * 0 after clear().
 */
package unnamed;

public final class DataEntry {
   public int id = Integer.MIN_VALUE;
   public String name = null;
   private byte[] payload = null;

   public DataEntry(int id, String name, byte[] payload) {
      this.id = id;
      this.name = name;
      this.payload = payload;
   }

   public final byte[] getPayload() {
      return this.payload == null?new byte[0]:this.payload;
   }

   public final int getPayloadSize() {
      return this.getPayload().length;
   }

   public final void clear() {
      this.name = null;
      this.payload = null;
   }
}
