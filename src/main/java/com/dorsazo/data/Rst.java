/*
 * Holds a result whose "rst" string is required and whose error_code, error_msg and req_method are
 * optional with defaults 0, "" and "". It converts that result to and from a kotlinx.serialization
 * format. deserialize collects elements by index into locals and a seen bitmask. The seen-taking
 * constructor then throws when "rst" is missing and fills the default for each other clear bit.
 * The static write, called from serialize between beginStructure and endStructure, always emits
 * "rst" and leaves out optional elements that hold their default unless the encoder asks for them.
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
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.internal.StringSerializer;

public final class Rst {
  private final String rst;
  private final int errorCode;
  private final String errorMsg;
  private final String reqMethod;

  /**
   * Example: seen = 5 (bits 1 and 4) keeps rst and errorMsg, while errorCode becomes 0 and
   * reqMethod "" whatever was passed for them.
   */
  public Rst(int seen, String rst, int errorCode, String errorMsg, String reqMethod, SerializationConstructorMarker marker) {
    if ((seen & 1) == 0) {
      // Only "rst" is required, so this is the one MissingFieldException this constructor can
      // throw.
      throw new MissingFieldException("rst");
    }
    this.rst = rst;
    if ((seen & 2) != 0) {
      this.errorCode = errorCode;
    } else {
      this.errorCode = 0;
    }
    if ((seen & 4) != 0) {
      this.errorMsg = errorMsg;
    } else {
      this.errorMsg = "";
    }
    if ((seen & 8) != 0) {
      this.reqMethod = reqMethod;
    } else {
      this.reqMethod = "";
    }
  }

  public static final class Serializer implements GeneratedSerializer<Rst> {
    public static final Serializer INSTANCE = new Serializer();

    private Serializer() {}

    private static final SerialDescriptor descriptor;

    static {
      // Indices 0 to 3 are shared with deserialize, childSerializers and write; the true flags on
      // 1 to 3 mark them optional, matching the constructor's defaults.
      PluginGeneratedSerialDescriptor desc = new SerialClassDescImpl("com.dorsazo.data.Rst", INSTANCE, 4);
      desc.addElement("rst", false);
      desc.addElement("error_code", true);
      desc.addElement("error_msg", true);
      desc.addElement("req_method", true);
      descriptor = desc;
    }

    @Override
    public SerialDescriptor getDescriptor() {
      return descriptor;
    }

    @Override
    public Rst patch(Decoder decoder, Rst old) {
      update(decoder, old);
      throw null;
    }

    @Override
    public KSerializer<?>[] childSerializers() {
      // Serializers in element index order, with IntSerializer at index 1 for error_code.
      return new KSerializer[] {
          StringSerializer.INSTANCE,
          IntSerializer.INSTANCE,
          StringSerializer.INSTANCE,
          StringSerializer.INSTANCE
          };
    }

    @Override
    public Rst deserialize(Decoder decoder) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      SerialDescriptor desc = descriptor;
      CompositeDecoder input = decoder.beginStructure(desc);
      // one bit per element that has been read
      int seen = 0;
      String rst = null;
      // Starts at 0, the same value the constructor falls back to, though the constructor ignores
      // this argument when bit 2 is clear.
      int errorCode = 0;
      String errorMsg = null;
      String reqMethod = null;
      if (!input.decodeSequentially()) {
        loop: for(;;) {
          int index = input.decodeElementIndex(desc);
          switch (index) {
            // -1: no more elements
            case -1:
              break loop;
            case 0: {
              rst = input.decodeStringElement(desc, 0);
              seen |= 1;
              break;
            }
            case 1: {
              // errorCode is read with decodeIntElement and written with encodeIntElement, so both
              // sides must treat it as an int.
              errorCode = input.decodeIntElement(desc, 1);
              seen |= 2;
              break;
            }
            case 2: {
              errorMsg = input.decodeStringElement(desc, 2);
              seen |= 4;
              break;
            }
            case 3: {
              reqMethod = input.decodeStringElement(desc, 3);
              seen |= 8;
              break;
            }        default: throw new UnknownFieldException(index);
          }
        }
      } else {
        // sequential decoding reads every element
        seen = Integer.MAX_VALUE;
        // On this path all four are read and seen has every bit set, so the constructor applies no
        // default.
        rst = input.decodeStringElement(desc, 0);
        errorCode = input.decodeIntElement(desc, 1);
        errorMsg = input.decodeStringElement(desc, 2);
        reqMethod = input.decodeStringElement(desc, 3);
      }
      input.endStructure(desc);
      return new Rst(seen, rst, errorCode, errorMsg, reqMethod, null);
    }

    public Rst update(Decoder decoder, Rst old) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      Intrinsics.checkParameterIsNotNull(old, "old");
      GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
      throw null;
    }
      public void serialize(Encoder encoder, Rst value) {
        Intrinsics.checkParameterIsNotNull(encoder, "encoder");
        Intrinsics.checkParameterIsNotNull(value, "value");
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        write(value, output, desc);
        output.endStructure(desc);
      }
  }

  public static final RstCompanion Companion = new RstCompanion();

  public static final class RstCompanion {
    private RstCompanion() {}

    public final KSerializer<Rst> serializer() {
      return Serializer.INSTANCE;
    }
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public String getRst() {
    return rst;
  }

  public static void write(Rst self, CompositeEncoder output, SerialDescriptor serialDesc) {
    Intrinsics.checkParameterIsNotNull(self, "self");
      Intrinsics.checkParameterIsNotNull(output, "output");
      Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
      // "rst" is required and is always written, with no default check.
      output.encodeStringElement(serialDesc, 0, self.rst);
    // Each optional field is written only when it differs from its default, or when
    // shouldEncodeElementDefault returns true for its index. A field left out decodes back to that
    // same default, so the value survives a round trip.
    if ((((self.errorCode != 0) ? 1 : 0) != 0)
      || output.shouldEncodeElementDefault(serialDesc, 1))
      output.encodeIntElement(serialDesc, 1, self.errorCode);
    // Example: an errorMsg of "" is skipped unless shouldEncodeElementDefault(serialDesc, 2) is
    // true, while "timeout" is always written.
    if ((((!Intrinsics.areEqual(self.errorMsg, "")) ? 1 : 0)
          != 0)
      || output.shouldEncodeElementDefault(serialDesc, 2))
      output.encodeStringElement(serialDesc, 2, self.errorMsg);
    if ((((!Intrinsics.areEqual(self.reqMethod, "")) ? 1 : 0)
          != 0)
      || output.shouldEncodeElementDefault(serialDesc, 3))
      output.encodeStringElement(serialDesc, 3, self.reqMethod);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other instanceof Rst) {
      Rst o = (Rst) other;
      // All four fields take part, reqMethod included, although it has no getter here.
      return (Intrinsics.areEqual(rst, o.rst))
          && (errorCode == o.errorCode)
          && (Intrinsics.areEqual(errorMsg, o.errorMsg))
          && (Intrinsics.areEqual(reqMethod, o.reqMethod));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = 31 * result + ((rst != null) ? rst.hashCode() : 0);
    // errorCode folds in as its own int value; with rst, errorMsg and reqMethod null and errorCode
    // 5 the running result is 0, 5, 155, then 4805.
    result = 31 * result + errorCode;
    result = 31 * result + ((errorMsg != null) ? errorMsg.hashCode() : 0);
    result = 31 * result + ((reqMethod != null) ? reqMethod.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // reqMethod is labelled "method" here, not by its serial name req_method.
    return "Rst("
      + "rst=" + rst + ", "
      + "errorCode=" + errorCode + ", "
      + "errorMsg=" + errorMsg + ", "
      + "method=" + reqMethod
      + ")";
  }
}
