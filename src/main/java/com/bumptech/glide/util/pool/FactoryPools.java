package com.bumptech.glide.util.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * `工厂池（FactoryPools）`：创建带对象工厂和重置器的对象池
 */
public final class FactoryPools {
    // 默认池中缓存的最大对象个数
    private static final int DEFAULT_POOL_SIZE = 20;
    private static final String TAG = "FactoryPools";

    // 不做任何处理的重置器
    private static final g_2<Object> a = new g_2<Object>() {
        @Override
        public void a(Object object) {
            // Do nothing.
        }
    };

    /**
     * 池对象工厂泛型接口，通过 a() 方法创建新的对象
     *
     * @param <T> 要创建的对象类型
     */
    public interface d_2<T> {
        // 创建对象的方法
        T a();
    }

    // 重置器泛型接口，防止缓存的 过期、脏数据 给下次使用带来影响
    public interface g_2<T> {
        // 重置要缓存的数据对象状态，清掉旧痕迹
        void a(T object);
    }

    /**
     * 可放入池中的对象，提供状态验证器。
     * <p>
     * 主要用于标记对象是否已被释放，用于检测使用失效的池对象
     */
    public interface f_2 {
        c_2 e();
    }

    /**
     * 使用下面的方法，慎重选择 maxSize 大小，及时释放、减少内存泄露
     *
     * @param maxSize 池中支持缓存的有效对象个数
     */
    public static <T extends f_2> androidx.core.b.e_2<T> d(int maxSize,
                                                           d_2<T> factory) {
        // Objects from this pool get their released flag changed through e() each time one is
        // taken or given back.
        return a(new androidx.core.b.g_2<T>(maxSize), factory);
    }

    private static <T extends f_2> androidx.core.b.e_2<T> a(androidx.core.b.e_2<T>
                                                                    pool, d_2<T> factory) {
        return b(pool, factory, FactoryPools.<T>c());
    }

    private static <T> androidx.core.b.e_2<T> b(androidx.core.b.e_2<T> pool, d_2<T> factory, g_2<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> g_2<T> c() {
        // The unchecked cast holds because the shared resetter never touches its argument, so it
        // accepts any T.
        return (g_2<T>) a;
    }

    /**
     * 实现放入池中的对象的具体逻辑：包括对象的创建、释放状态的标记、对象的重置
     */
    private static final class e_2<T> implements androidx.core.b.e_2<T> {
        private final androidx.core.b.e_2<T> c;
        private final d_2<T> a;
        private final g_2<T> b;

        e_2(androidx.core.b.e_2<T> pool, d_2<T> factory, g_2<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public T b() {
            T result = c.b();
            // A null from the wrapped pool means there is nothing to reuse, and the factory builds
            // a fresh object instead.
            if (result == null) {
                // 1、在池没有的时候，工厂创建一个对象
                result = a.a();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }
            // The released flag is cleared before the object is handed out, so its validator's
            // check passes for the new holder.
            if (result instanceof f_2) {
                // 2、使用前将对象标记为未释放
                ((f_2) result).e().b(false);
            }
            return result;
        }

        @Override
        public boolean a(T instance) {
            // The object is marked released before it is reset and pooled. A holder that keeps
            // using it after giving it back then fails the validator's check. When the wrapped
            // pool declines it, the object is still reset and marked, and false is returned.
            if (instance instanceof f_2) {
                ((f_2) instance).e().b(true);
            }
            // 1、重置泛型对象属性，释放创建对象时留下的痕迹
            b.a(instance);
            // 2、将重置后的对象放入池，供下次使用
            return c.a(instance);
        }
    }

    /**
     * 返回默认大小、缓存 List 的对象池
     */
    public static <T> androidx.core.b.e_2<List<T>> e() {
        return f(DEFAULT_POOL_SIZE);
    }

    /**
     * 返回指定大小、缓存 List 的对象池，放回时清空 List
     */
    public static <T> androidx.core.b.e_2<List<T>> f(int size) {
        // Lists are cleared when given back, so a borrower gets an empty list whether it is new or
        // reused.
        return b(
                new androidx.core.b.g_2<List<T>>(size),
                new d_2<List<T>>() {
                    @Override
                    public List<T> a() {
                        return new ArrayList<>();
                    }
                },
                new g_2<List<T>>() {
                    @Override
                    public void a(List<T> object) {
                        object.clear();
                    }
                }
        );
    }
}
