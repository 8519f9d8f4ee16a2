/*
 * Maps string keys to lists of LookupNode and converts that shape to and from a
 * kotlinx.serialization format. Serializer.deserialize opens a structure and reads the single
 * "data" element into a local map, recording it in a seen bitmask. It then closes the structure
 * and passes both to the seen-taking constructor, which rejects a payload without "data".
 * serialize opens a structure, lets the static write encode the map at index 0, then closes it.
 * childSerializers, deserialize and write each build the same map-of-lists serializer for index 0,
 * so a change to the element type must reach all three.
 */
package com.dorsazo.data;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.CompositeDecoder;
import kotlinx.serialization.CompositeEncoder;
import kotlinx.serialization.Decoder;
import kotlinx.serialization.Encoder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LinkedHashMapSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.internal.StringSerializer;

import java.util.List;
import java.util.Map;

public final class LookupRst {
  public LookupRst(int seen, Map<String, ? extends List<LookupNode>> data, SerializationConstructorMarker marker) {
    // Bit 1 of seen marks "data" as read. If it is clear, construction throws
    // MissingFieldException, so a payload without "data" never yields an instance.
    if ((seen & 1) == 0) {
      throw new MissingFieldException("data");
    }
    // The cast through a raw Map only drops the wildcard bound, so the stored map is the very
    // object the decoder produced.
    this.data = (Map<String, List<LookupNode>>) (Map) data;
  }

  private final Map<String, List<LookupNode>> data;

  public static final class Serializer implements GeneratedSerializer<LookupRst> {
    /**
     * The one shared serializer: Companion.serializer returns it, and the descriptor below is
     * built against it.
     */
    public static final Serializer INSTANCE = new Serializer();

    private Serializer() {}

    /**
     * Set in the static block below. Static initializers run in textual order, so INSTANCE is
     * already set when it is handed to the descriptor; moving the block above INSTANCE would hand
     * it null.
     */
    private static final SerialDescriptor descriptor;

    static {
      // There is one element, at index 0, named "data". Both deserialize and write use that index.
      PluginGeneratedSerialDescriptor desc = new SerialClassDescImpl("com.dorsazo.data.LookupRst", INSTANCE, 1);
      // The false flag marks "data" as not optional, which matches the constructor throwing when
      // bit 1 is clear.
      desc.addElement("data", false);
      descriptor = desc;
    }

    @Override
    public SerialDescriptor getDescriptor() {
      return descriptor;
    }

    @Override
    public LookupRst patch(Decoder decoder, LookupRst old) {
      update(decoder, old);
      throw null;
    }

    @Override
    public KSerializer<?>[] childSerializers() {
      // One serializer per element in index order; the single entry is the map shape that
      // deserialize and write use for index 0.
      return new KSerializer[] {
          new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, new ArrayListSerializer<>(LookupNode.LookupNodeSerializer.INSTANCE))
          };
    }

    @Override
    public LookupRst deserialize(Decoder decoder) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      SerialDescriptor desc = descriptor;
      CompositeDecoder input = decoder.beginStructure(desc);
      // one bit per element that has been read
      int seen = 0;
      Map data = null;
      if (!input.decodeSequentially()) {
        for(;;) {
          // Any index other than -1 or 0 throws UnknownFieldException.
          int index = input.decodeElementIndex(desc);
          // -1: no more elements
          if (index == -1) break;
          else if (index != 0) throw new UnknownFieldException(index);
          else {
            LinkedHashMapSerializer<String, List<? extends LookupNode>> dataSerializer = new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, new ArrayListSerializer<>(LookupNode.LookupNodeSerializer.INSTANCE));
            // The first "data" element is read with decodeSerializableElement. A repeated one goes
            // through updateSerializableElement, which is also given the map read so far.
            data = (Map)((seen & 1) != 0
              ? input.updateSerializableElement(desc, 0, dataSerializer, data)
              : input.decodeSerializableElement(desc, 0, dataSerializer));
            // Setting the bit after the read sends a second "data" element to the update branch
            // and lets the constructor see the field as present.
            seen |= 1;
          }
        }
      } else {
        // sequential decoding reads every element
        seen = Integer.MAX_VALUE;
        data = (Map)input.decodeSerializableElement(desc, 0, new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, new ArrayListSerializer<>(LookupNode.LookupNodeSerializer.INSTANCE)));
      }
      input.endStructure(desc);
      // The marker only selects this constructor and is never read, so null is passed.
      return new LookupRst(seen, data, null);
    }

    public LookupRst update(Decoder decoder, LookupRst old) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      Intrinsics.checkParameterIsNotNull(old, "old");
      GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
      throw null;
    }
      /**
       * write does not open or close a structure itself, so it has to run between beginStructure
       * and endStructure as it does here.
       */
      public void serialize(Encoder encoder, LookupRst value) {
        Intrinsics.checkParameterIsNotNull(encoder, "encoder");
        Intrinsics.checkParameterIsNotNull(value, "value");
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        write(value, output, desc);
        output.endStructure(desc);
      }
  }

  public static final LookupRstCompanion Companion = new LookupRstCompanion();

  public static final class LookupRstCompanion {
    private LookupRstCompanion() {}

    public final KSerializer<LookupRst> serializer() {
      return Serializer.INSTANCE;
    }
  }

  public Map<String, List<LookupNode>> getData() {
    return data;
  }

  public static void write(LookupRst self, CompositeEncoder output, SerialDescriptor serialDesc) {
    Intrinsics.checkParameterIsNotNull(self, "self");
      Intrinsics.checkParameterIsNotNull(output, "output");
      Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
      // "data" has no default, so it is encoded every time without asking
      // shouldEncodeElementDefault.
      output.encodeSerializableElement(serialDesc, 0, new LinkedHashMapSerializer<>(StringSerializer.INSTANCE,  new ArrayListSerializer<>(LookupNode.LookupNodeSerializer.INSTANCE)), self.data);
  }
}
