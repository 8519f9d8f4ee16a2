package com.dorsazo.data;

import d.u.d.p;

import e.a.d0.a1;
import e.a.d0.e0;
import e.a.d0.f1;
import e.a.d0.u;
import e.a.d0.u0;
import e.a.i;
import e.a.j;
import e.a.n;
import e.a.t;
import e.a.z;

import java.util.List;
import java.util.Map;

/**
 * Holds the decoded "data" map, which pairs each string key with a list of LookupNode. The element
 * has no default, so it is required.
 */
public final class LookupRst {
  public LookupRst(int seen, Map<String, ? extends List<LookupNode>> data, t marker) {
    // Bit 1 of seen marks "data" as read. If it is clear, construction throws j, so a payload
    // without "data" never yields an instance.
    if ((seen & 1) == 0) {
      throw new j("data");
    }
    this.data = (Map<String, List<LookupNode>>) (Map) data;
  }

  private final Map<String, List<LookupNode>> data;

  public static final class Serializer implements u {
    public static final Serializer INSTANCE = new Serializer();

    private Serializer() {}

    private static final n descriptor;

    static {
      // There is one element, at index 0, named "data". Both d and write use that index.
      u0 desc = new a1("com.dorsazo.data.LookupRst", INSTANCE, 1);
      desc.i("data", false);
      descriptor = desc;
    }

    @Override
    public n a() {
      return descriptor;
    }

    @Override
    public Object b(e.a.c_2 decoder, Object old) {
      update(decoder, (LookupRst) old);
      throw null;
    }

    @Override
    public i<?>[] c() {
      return new i[] {
          new e0(f1.b, new e.a.d0.e_2(LookupNode.Serializer.INSTANCE))
          };
    }

    @Override
    public void e(e.a.g_2 encoder, Object value) {
      serialize(encoder, (LookupRst) value);
    }

    @Override
    public LookupRst d(e.a.c_2 decoder) {
      p.c(decoder, "decoder");
      n desc = descriptor;
      e.a.a_2 input = decoder.c(desc);
      // one bit per element that has been read
      int seen = 0;
      Map data = null;
      if (!input.A()) {
        for(;;) {
          // Any index other than -1 or 0 throws z.
          int index = input.j(desc);
          // -1: no more elements
          if (index == -1) break;
          else if (index != 0) throw new z(index);
          else {
            e0 dataSerializer = new e0(f1.b, new e.a.d0.e_2(LookupNode.Serializer.INSTANCE));
            // The first "data" element is read with input.g. A repeated one goes through input.x,
            // which is also given the map read so far.
            data = (Map)((seen & 1) != 0
              ? input.x(desc, 0, dataSerializer, data)
              : input.g(desc, 0, dataSerializer));
            seen |= 1;
          }
        }
      } else {
        // sequential decoding reads every element
        seen = Integer.MAX_VALUE;
        data = (Map)input.g(desc, 0, new e0(f1.b, new e.a.d0.e_2(LookupNode.Serializer.INSTANCE)));
      }
      input.d(desc);
      return new LookupRst(seen, data, null);
    }

    public LookupRst update(e.a.c_2 decoder, LookupRst old) {
      p.c(decoder, "decoder");
      p.c(old, "old");
      u.a_2.a(this, decoder, old);
      throw null;
    }
      public void serialize(e.a.g_2 encoder, LookupRst value) {
        p.c(encoder, "encoder");
        p.c(value, "value");
        n desc = descriptor;
        e.a.b_2 output = encoder.c(desc);
        write(value, output, desc);
        output.d(desc);
      }
  }

  public static final Companion Companion = new Companion(null);

  public static final class Companion {
    private Companion() {}

    public Companion(d.u.d.j marker) {
      this();
    }

    public final i<LookupRst> serializer() {
      return Serializer.INSTANCE;
    }
  }

  public Map<String, List<LookupNode>> getData() {
    return data;
  }

  public static void write(LookupRst self, e.a.b_2 output, n serialDesc) {
    p.c(self, "self");
      p.c(output, "output");
      p.c(serialDesc, "serialDesc");
      // "data" is written every time, with no default check, because it has no default.
      output.j(serialDesc, 0, new e0(f1.b,  new e.a.d0.e_2(LookupNode.Serializer.INSTANCE)), self.data);
  }
}
