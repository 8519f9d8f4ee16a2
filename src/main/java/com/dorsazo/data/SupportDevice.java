package com.dorsazo.data;

import d.u.d.j;
import d.u.d.p;

import e.a.d0.a1;
import e.a.d0.f1;
import e.a.d0.u;
import e.a.d0.u0;
import e.a.i;
import e.a.n;
import e.a.t;
import e.a.z;

/**
 * Every element is optional. A missing string becomes "" and a missing support_rotate becomes
 * false, so an empty object decodes equal to new SupportDevice().
 */
public final class SupportDevice {
  private final String deviceModel;
  private final String didObtainMethod;
  private final boolean supportRotate;
  private final String hardwareType;

  /**
   * Mask 15 is binary 1111, which sets all four default bits. The result is "", "", false, "".
   */
  public SupportDevice() { this(null, null, false, null, 15, null); }

  /**
   * Bits 1, 2, 4 and 8 of seen stand for deviceModel, didObtainMethod, supportRotate and
   * hardwareType. None is required; a clear bit takes the default and ignores the argument passed.
   */
  public SupportDevice(int seen, String deviceModel, String didObtainMethod, boolean supportRotate,
      String hardwareType, t marker) {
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

  public SupportDevice(String device_model,
      String did_obtain_method, boolean support_rotate,
      String hardware_type) {
    p.c(device_model, "device_model");
    p.c(did_obtain_method, "did_obtain_method");
    p.c(hardware_type, "hardware_type");
    deviceModel = device_model;
    didObtainMethod = did_obtain_method;
    supportRotate = support_rotate;
    hardwareType = hardware_type;
  }

  // each set bit in mask takes the default value for that argument
  public SupportDevice(String deviceModel, String didObtainMethod, boolean supportRotate,
      String hardwareType, int mask, j marker) {
    // The bits match the seen-constructor. For example, mask 5 (binary 0101) defaults deviceModel
    // and supportRotate and keeps the other two arguments.
    this((mask & 1) != 0 ? "" : deviceModel, (mask & 2) != 0 ? "" : didObtainMethod,
        (mask & 4) != 0 ? false : supportRotate, (mask & 8) != 0 ? "" : hardwareType);
  }

  /**
   * Returns true when any of the three strings is empty, including when it was missing from the
   * decoded input. supportRotate is never checked.
   */
  public boolean isIncomplete() {
    if ((p.a(deviceModel, "")) || (p.a(didObtainMethod, ""))
      || (p.a(hardwareType, "")))
      return true;
    return false;
  }

  /**
   * Only deviceModel and didObtainMethod carry over. A model of "normal_device" becomes "*", the
   * same value given in the other four positions. hardwareType and supportRotate are dropped.
   */
  public EnvInfo.Device toDevice() {
    return new EnvInfo.Device("*", p.a(deviceModel, "normal_device") ? "*" : deviceModel, "*", "*", "*", didObtainMethod);
  }

  public static final class Serializer implements u {
    public static final Serializer INSTANCE = new Serializer();

    private Serializer() {}

    private static final n descriptor;

    static {
      // Element order fixes indices 0 to 3, which d, write and c all use. Every flag is true, and
      // each element has a default in the seen-constructor.
      u0 desc = new a1("com.dorsazo.data.SupportDevice", INSTANCE, 4);
      desc.i("device_model", true);
      desc.i("did_obtain_method", true);
      desc.i("support_rotate", true);
      desc.i("hardware_type", true);
      descriptor = desc;
    }

    @Override
    public n a() {
      return descriptor;
    }

    @Override
    public Object b(e.a.c_2 decoder, Object old) {
      update(decoder, (SupportDevice) old);
      throw null;
    }

    @Override
    public i<?>[] c() {
      return new i[] {
          f1.b,
          f1.b,
          e.a.d0.h.b,
          f1.b
          };
    }

    @Override
    public void e(e.a.g_2 encoder, Object value) {
      serialize(encoder, (SupportDevice) value);
    }

    @Override
    public SupportDevice d(e.a.c_2 decoder) {
      p.c(decoder, "decoder");
      n desc = descriptor;
      e.a.a_2 input = decoder.c(desc);
      // one bit per element that has been read
      int seen = 0;
      String deviceModel = null;
      String didObtainMethod = null;
      boolean supportRotate = false;
      String hardwareType = null;
      if (!input.A()) {
        loop: for(;;) {
          int index = input.j(desc);
          switch (index) {
            // -1: no more elements
            case -1:
              break loop;
            case 0: {
              deviceModel = input.o(desc, 0);
              seen |= 1;
              break;
            }
            case 1: {
              didObtainMethod = input.o(desc, 1);
              seen |= 2;
              break;
            }
            case 2: {
              // supportRotate is read with input.h and written with output.k, so both sides must
              // treat it as a boolean.
              supportRotate = input.h(desc, 2);
              seen |= 4;
              break;
            }
            case 3: {
              hardwareType = input.o(desc, 3);
              seen |= 8;
              break;
            }        default: throw new z(index);
          }
        }
      } else {
        // sequential decoding reads every element
        seen = Integer.MAX_VALUE;
        deviceModel = input.o(desc, 0);
        didObtainMethod = input.o(desc, 1);
        supportRotate = input.h(desc, 2);
        hardwareType = input.o(desc, 3);
      }
      input.d(desc);
      return new SupportDevice(seen, deviceModel, didObtainMethod, supportRotate, hardwareType, null);
    }

    public SupportDevice update(e.a.c_2 decoder, SupportDevice old) {
      p.c(decoder, "decoder");
      p.c(old, "old");
      u.a_2.a(this, decoder, old);
      throw null;
    }
      public void serialize(e.a.g_2 encoder, SupportDevice value) {
        p.c(encoder, "encoder");
        p.c(value, "value");
        n desc = descriptor;
        e.a.b_2 output = encoder.c(desc);
        write(value, output, desc);
        output.d(desc);
      }
  }

  public static void write(SupportDevice self, e.a.b_2 output, n serialDesc) {
    p.c(self, "self");
      p.c(output, "output");
      p.c(serialDesc, "serialDesc");
      // As in Rst, each field is written when it is not its default or when output.B returns true
      // for its index. A default left out decodes back unchanged.
      if ((((!p.a(self.deviceModel, "")) ? 1 : 0)
          != 0)
      || output.B(serialDesc, 0))
      output.n(serialDesc, 0, self.deviceModel);
    if ((((!p.a(self.didObtainMethod, "")) ? 1 : 0)
          != 0)
      || output.B(serialDesc, 1))
      output.n(serialDesc, 1, self.didObtainMethod);
    if ((((self.supportRotate != false) ? 1 : 0)
          != 0)
      || output.B(serialDesc, 2))
      output.k(serialDesc, 2, self.supportRotate);
    if ((((!p.a(self.hardwareType, "")) ? 1 : 0)  != 0)
      || output.B(serialDesc, 3))
      output.n(serialDesc, 3, self.hardwareType);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other instanceof SupportDevice) {
      SupportDevice o = (SupportDevice) other;
      return (p.a(deviceModel, o.deviceModel))
          && (p.a(didObtainMethod, o.didObtainMethod))
          && (supportRotate == o.supportRotate)
          && (p.a(hardwareType, o.hardwareType));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = 31 * result + ((deviceModel != null) ? deviceModel.hashCode() : 0);
    result = 31 * result + ((didObtainMethod != null) ? didObtainMethod.hashCode() : 0);
    // The boolean adds 1 when true and 0 when false, just as a default-valued string adds 0.
    result = 31 * result + (supportRotate ? 1 : 0);
    result = 31 * result + ((hardwareType != null) ? hardwareType.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SupportDevice("
      + "device_model=" + deviceModel + ", "
      + "did_obtain_method=" + didObtainMethod + ", "
      + "support_rotate=" + supportRotate + ", "
      + "hardware_type=" + hardwareType
      + ")";
  }
}
