/*
 * Turns a surrogate that holds two lists, keys and values, into a two-element structure and back.
 * The constructor builds one descriptor, which serialize, deserialize and getDescriptor all share.
 * Keys go through the surrogate's first shared child serializer, and values through a list
 * serializer built on the value serializer passed to the constructor. Deserialize accepts the
 * elements in any order and records in a bit mask which ones were read.
 */
package unnamed;

import java.util.List;

public final class SparseArraySurrogateSerializer implements KSerializer {
   private final SerialDescriptor descriptor;
   public final KSerializer valueSerializer;

   public SparseArraySurrogateSerializer(KSerializer valueSerializer) {
      // Element positions 0 for keys and 1 for values must match the indices that serialize writes
      // and deserialize switches on.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("androidx.savedstate.serialization.serializers.SparseArraySerializer.SparseArraySurrogate", this, 2);
      serialDescriptor.i("keys");
      serialDescriptor.i("values");
      this.descriptor = serialDescriptor;
      this.valueSerializer = valueSerializer;
   }

   @Override
   public final void serialize(Encoder encoder, Object value) {
      SparseArraySurrogate sparseArraySurrogate = (SparseArraySurrogate)value;
      sparseArraySurrogate.getClass();
      SerialDescriptor descriptor = this.descriptor;
      Encoder structure = encoder.a(descriptor);
      structure.i(descriptor, 0, (KSerializer)SparseArraySurrogate.$childSerializers[0].getValue(), sparseArraySurrogate.keys);
      // A new list serializer wraps the constructor's value serializer on each call, so every
      // value is encoded with it.
      structure.i(descriptor, 1, new ListSerializer(this.valueSerializer), sparseArraySurrogate.values);
      structure.endStructure(descriptor);
   }

   @Override
   public final Object deserialize(Decoder decoder) {
      SerialDescriptor descriptor = this.descriptor;
      Decoder structure = decoder.h(descriptor);
      Lazy[] childSerializers = SparseArraySurrogate.$childSerializers;
      List keys = null;
      List values = null;
      boolean reading = true;
      // bit mask of the elements that have been read
      int seenElements = 0;

      // Each pass handles one element index. An index of -1 ends the loop, and any index other
      // than 0 or 1 throws.
      while(reading) {
         int index = structure.u(descriptor);
         if (index != -1) {
            if (index != 0) {
               if (index != 1) {
                  throw new SerializationException(Strings.concat(index, "An unknown field for index "));
               }

               values = (List)structure.A(new ListSerializer(this.valueSerializer));
               // Keys set bit 1 and values set bit 2. Reading both gives 3, and reading only
               // values gives 2.
               seenElements |= 2;
            } else {
               KSerializer keysSerializer = (KSerializer)childSerializers[0].getValue();
               keysSerializer.getClass();
               keys = (List)structure.A(keysSerializer);
               seenElements |= 1;
            }
         } else {
            reading = false;
         }
      }

      structure.endStructure(descriptor);
      // A list that was never read stays null, and the mask tells the surrogate constructor which
      // of the two lists were present.
      return new SparseArraySurrogate(keys, values, seenElements);
   }

   @Override
   public final SerialDescriptor getDescriptor() {
      return this.descriptor;
   }
}
