/*
 * Describes a device entry with device_model, did_obtain_method, support_rotate and hardware_type,
 * every one optional with default "" or false. It converts that entry to and from a
 * kotlinx.serialization format. deserialize builds instances through the seen-taking constructor.
 * The no-argument constructor goes through a mask constructor that swaps in defaults before
 * calling the null-checking four-argument one. isIncomplete reports whether any string field is
 * empty. toDevice maps the entry to an EnvInfo.Device with "*" in most positions. write leaves out
 * fields at their default unless the encoder asks for them.
 */
package com.dorsazo.data;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.CompositeDecoder;
import kotlinx.serialization.CompositeEncoder;
import kotlinx.serialization.Decoder;
import kotlinx.serialization.Encoder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.internal.StringSerializer;

public final class SupportDevice {
  private final String deviceModel;
  private final String didObtainMethod;
  private final boolean supportRotate;
  private final String hardwareType;

  /**
   * Mask 15 is bits 1, 2, 4 and 8, so every argument is replaced by its default before the
   * null-checking constructor runs and these nulls never reach it; the result is "", "", false,
   * "".
   */
  public SupportDevice() { this(null, null, false, null, 15); }

  /**
   * No element is required, so this constructor never throws MissingFieldException; seen = 0
   * yields the same values as the no-argument constructor.
   */
  public SupportDevice(int seen, String deviceModel, String didObtainMethod, boolean supportRotate,
      String hardwareType, SerializationConstructorMarker marker) {
    if ((seen & 1) != 0) {
      this.deviceModel = deviceModel;
    } else {
      this.deviceModel = "";
    }
    if ((seen & 2) != 0) {
      this.didObtainMethod = didObtainMethod;
    } else {
      this.didObtainMethod = "";
    }
    if ((seen & 4) != 0) {
      this.supportRotate = supportRotate;
    } else {
      this.supportRotate = false;
    }
    if ((seen & 8) != 0) {
      this.hardwareType = hardwareType;
    } else {
      this.hardwareType = "";
    }
  }

  /**
   * Rejects null for the three strings; the boolean cannot be null and needs no check.
   */
  public SupportDevice(String device_model,
      String did_obtain_method, boolean support_rotate,
      String hardware_type) {
    Intrinsics.checkParameterIsNotNull(device_model, "device_model");
    Intrinsics.checkParameterIsNotNull(did_obtain_method, "did_obtain_method");
    Intrinsics.checkParameterIsNotNull(hardware_type, "hardware_type");
    deviceModel = device_model;
    didObtainMethod = did_obtain_method;
    supportRotate = support_rotate;
    hardwareType = hardware_type;
  }

  // each set bit in mask takes the default value for that argument
  public SupportDevice(String deviceModel, String didObtainMethod, boolean supportRotate,
      String hardwareType, int mask) {
    // Example: mask 5 (bits 1 and 4) replaces deviceModel with "" and supportRotate with false,
    // keeping didObtainMethod and hardwareType as passed.
    this((mask & 1) != 0 ? "" : deviceModel, (mask & 2) != 0 ? "" : didObtainMethod,
        (mask & 4) != 0 ? false : supportRotate, (mask & 8) != 0 ? "" : hardwareType);
  }

  /**
   * supportRotate is not looked at; a default-built instance returns true because all three
   * strings are "".
   */
  public boolean isIncomplete() {
    if ((Intrinsics.areEqual(deviceModel, "")) || (Intrinsics.areEqual(didObtainMethod, ""))
      || (Intrinsics.areEqual(hardwareType, "")))
      return true;
    return false;
  }

  public EnvInfo.Device toDevice() {
    // A deviceModel of "normal_device" becomes "*", and any other model is passed through. The
    // first, third, fourth and fifth arguments are always "*", and the last is didObtainMethod.
    return new EnvInfo.Device("*", Intrinsics.areEqual(deviceModel, "normal_device") ? "*" : deviceModel, "*", "*", "*", didObtainMethod);
  }

  public static final class Serializer implements GeneratedSerializer<SupportDevice> {
    public static final Serializer INSTANCE = new Serializer();

    private Serializer() {}

    private static final SerialDescriptor descriptor;

    static {
      // Element order fixes indices 0 to 3, which deserialize, write and childSerializers use.
      // Every flag is true, and each element has a default in the seen-constructor.
      PluginGeneratedSerialDescriptor desc = new SerialClassDescImpl("com.dorsazo.data.SupportDevice", INSTANCE, 4);
      desc.addElement("device_model", true);
      desc.addElement("did_obtain_method", true);
      desc.addElement("support_rotate", true);
      desc.addElement("hardware_type", true);
      descriptor = desc;
    }

    @Override
    public SerialDescriptor getDescriptor() {
      return descriptor;
    }

    @Override
    public SupportDevice patch(Decoder decoder, SupportDevice old) {
      update(decoder, old);
      throw null;
    }

    @Override
    public KSerializer<?>[] childSerializers() {
      // Serializers in element index order, with BooleanSerializer at index 2 for support_rotate.
      return new KSerializer[] {
          StringSerializer.INSTANCE,
          StringSerializer.INSTANCE,
          BooleanSerializer.INSTANCE,
          StringSerializer.INSTANCE
          };
    }

    @Override
    public SupportDevice deserialize(Decoder decoder) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      SerialDescriptor desc = descriptor;
      CompositeDecoder input = decoder.beginStructure(desc);
      // one bit per element that has been read
      int seen = 0;
      String deviceModel = null;
      String didObtainMethod = null;
      // false is also the value the constructor falls back to when bit 4 stays clear.
      boolean supportRotate = false;
      String hardwareType = null;
      if (!input.decodeSequentially()) {
        loop: for(;;) {
          int index = input.decodeElementIndex(desc);
          switch (index) {
            // -1: no more elements
            case -1:
              break loop;
            case 0: {
              // A repeated element overwrites the earlier value, so the last one read wins.
              deviceModel = input.decodeStringElement(desc, 0);
              seen |= 1;
              break;
            }
            case 1: {
              didObtainMethod = input.decodeStringElement(desc, 1);
              seen |= 2;
              break;
            }
            case 2: {
              // supportRotate is read with decodeBooleanElement and written with
              // encodeBooleanElement, so both sides must treat it as a boolean.
              supportRotate = input.decodeBooleanElement(desc, 2);
              seen |= 4;
              break;
            }
            case 3: {
              hardwareType = input.decodeStringElement(desc, 3);
              seen |= 8;
              break;
            }        default: throw new UnknownFieldException(index);
          }
        }
      } else {
        // sequential decoding reads every element
        seen = Integer.MAX_VALUE;
        // Every bit is set on this path, so the constructor keeps all decoded values and applies
        // no default.
        deviceModel = input.decodeStringElement(desc, 0);
        didObtainMethod = input.decodeStringElement(desc, 1);
        supportRotate = input.decodeBooleanElement(desc, 2);
        hardwareType = input.decodeStringElement(desc, 3);
      }
      input.endStructure(desc);
      // The seen mask decides, field by field, whether the decoded local or the default is kept.
      return new SupportDevice(seen, deviceModel, didObtainMethod, supportRotate, hardwareType, null);
    }

    public SupportDevice update(Decoder decoder, SupportDevice old) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      Intrinsics.checkParameterIsNotNull(old, "old");
      GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
      throw null;
    }
      public void serialize(Encoder encoder, SupportDevice value) {
        Intrinsics.checkParameterIsNotNull(encoder, "encoder");
        Intrinsics.checkParameterIsNotNull(value, "value");
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        write(value, output, desc);
        output.endStructure(desc);
      }
  }

  /**
   * Every element is optional, so nothing is written unconditionally; an all-default instance
   * yields a structure with no elements unless shouldEncodeElementDefault returns true.
   */
  public static void write(SupportDevice self, CompositeEncoder output, SerialDescriptor serialDesc) {
    Intrinsics.checkParameterIsNotNull(self, "self");
      Intrinsics.checkParameterIsNotNull(output, "output");
      Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
      // As in Rst, each field is written when it is not its default or when
      // shouldEncodeElementDefault returns true for its index. A default left out decodes back
      // unchanged.
      if ((((!Intrinsics.areEqual(self.deviceModel, "")) ? 1 : 0)
          != 0)
      || output.shouldEncodeElementDefault(serialDesc, 0))
      output.encodeStringElement(serialDesc, 0, self.deviceModel);
    if ((((!Intrinsics.areEqual(self.didObtainMethod, "")) ? 1 : 0)
          != 0)
      || output.shouldEncodeElementDefault(serialDesc, 1))
      output.encodeStringElement(serialDesc, 1, self.didObtainMethod);
    // supportRotate is written when true; false is its default and is left out unless the encoder
    // asks for it.
    if ((((self.supportRotate != false) ? 1 : 0)
          != 0)
      || output.shouldEncodeElementDefault(serialDesc, 2))
      output.encodeBooleanElement(serialDesc, 2, self.supportRotate);
    if ((((!Intrinsics.areEqual(self.hardwareType, "")) ? 1 : 0)  != 0)
      || output.shouldEncodeElementDefault(serialDesc, 3))
      output.encodeStringElement(serialDesc, 3, self.hardwareType);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other instanceof SupportDevice) {
      SupportDevice o = (SupportDevice) other;
      // supportRotate is compared with ==, the strings with Intrinsics.areEqual, which treats two
      // nulls as equal.
      return (Intrinsics.areEqual(deviceModel, o.deviceModel))
          && (Intrinsics.areEqual(didObtainMethod, o.didObtainMethod))
          && (supportRotate == o.supportRotate)
          && (Intrinsics.areEqual(hardwareType, o.hardwareType));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = 31 * result + ((deviceModel != null) ? deviceModel.hashCode() : 0);
    result = 31 * result + ((didObtainMethod != null) ? didObtainMethod.hashCode() : 0);
    // The boolean folds in as 1 or 0. Because "" hashes to 0, the default instance hashes to 0;
    // with only supportRotate true the steps give 0, 0, 1, then 31.
    result = 31 * result + (supportRotate ? 1 : 0);
    result = 31 * result + ((hardwareType != null) ? hardwareType.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // The labels use the serial names, not the Java field names.
    return "SupportDevice("
      + "device_model=" + deviceModel + ", "
      + "did_obtain_method=" + didObtainMethod + ", "
      + "support_rotate=" + supportRotate + ", "
      + "hardware_type=" + hardwareType
      + ")";
  }
}
