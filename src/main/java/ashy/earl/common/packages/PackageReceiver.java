/*
 * Turns system package broadcasts into PackageEvent callbacks for registered listeners through one
 * process-wide instance. Each listener declares a bitmask of REASON_* values. Adding or removing a
 * listener recomputes the union of all masks and re-registers the BroadcastReceiver with only the
 * actions that union needs. When a broadcast arrives, its action is mapped to one reason plus
 * FLAG_* bits, and the event goes only to listeners whose mask includes that reason.
 */
package ashy.earl.common.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 包状态监听接收器
 */
public class PackageReceiver {
	private static final String TAG = "Package";
	private static PackageReceiver instance;

	private boolean registered = false;
	/**
	 * Union of all listener masks at the last registration; 0 means no actions are wanted.
	 */
	private int registeredFlags;

	private final Context context;
	private ObjectList<PackageListener> listeners = new ObjectList<>();

	/**
	 * 在事件中的包字段
	 *
	 */

	/**
	 * 表示包正在被<b>替换</b>
	 */
	public static final int FLAG_REPLACING = 0x0001;
	/**
	 * 表示包的数据<b>已被删除</b>
	 */
	public static final int FLAG_DATA_REMOVED = 0x0002;
	/**
	 * 表示当前需要监听的包是<b>不被杀死</b>的
	 */
	public static final int FLAG_DONT_KILL_APP = 0x0004;

	/**
	 * 应用原因字段
	 *
	 */
	/**
	 * 安装
	 */
	public static final int REASON_ADDED = 0x0001;
	/**
	 * 替换
	 */
	public static final int REASON_REPLACED = 0x0004;
	/**
	 * 移除
	 */
	public static final int REASON_REMOVED = 0x0008;
	/**
	 * 完全移除
	 */
	public static final int REASON_FULLY_REMOVED = 0x0010;
	/**
	 * 包Component改变
	 */
	public static final int REASON_CHANGED = 0x0020;
	/**
	 * 包数据被清除
	 */
	public static final int REASON_DATA_CLEARED = 0x0040;
	/**
	 * 全部
	 */
	public static final int REASON_ALL = REASON_ADDED | REASON_REPLACED | REASON_REMOVED
			| REASON_FULLY_REMOVED | REASON_CHANGED | REASON_DATA_CLEARED;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, intent.getAction() + "");
			}
			String action = intent.getAction();
			String pkgName = intent.getDataString();
			// Package broadcasts carry a package: URI, so the scheme prefix is stripped, e.g.
			// package:com.example.app yields com.example.app.
			if (pkgName != null && pkgName.startsWith("package:")) {
				pkgName = pkgName.substring("package:".length());
			}
			int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
			// An action not matched below leaves reason 0, which no listener mask can match, so
			// the event reaches nobody.
			int reason = 0;
			int flags = 0;
			String[] componentNames = null;
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					flags |= FLAG_REPLACING;
				}
				reason = REASON_ADDED;
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				reason = REASON_REPLACED;
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)) {
					flags |= FLAG_DATA_REMOVED;
				}
				if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					flags |= FLAG_REPLACING;
				}
				reason = REASON_REMOVED;
			} else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
				reason = REASON_FULLY_REMOVED;
			} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
				componentNames = intent
						.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
				if (intent.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false)) {
					flags |= FLAG_DONT_KILL_APP;
				}
				reason = REASON_CHANGED;
			} else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
				reason = REASON_DATA_CLEARED;
			}
			dispatchEvent(new PackageEvent(reason, uid, flags, pkgName, componentNames));
		}
	};

	/**
	 * 获取单例对象
	 */
	public static PackageReceiver getInstance(Context context) {
		// Reads the field once into a local so the fast path returns without locking; creation
		// happens under the class lock.
		PackageReceiver receiver = instance;
		if (receiver != null) {
			return receiver;
		}

		synchronized (PackageReceiver.class) {
			if (instance == null) {
				// The application context is kept so the singleton does not hold on to the
				// caller's possibly shorter-lived context.
				instance = new PackageReceiver(context.getApplicationContext());
			}
		}

		return instance;
	}

	private PackageReceiver(Context context) {
		this.context = context;
	}

	private void dispatchEvent(PackageEvent packageEvent) {
		for (PackageListener listener : listeners) {
			// A listener is called when its mask shares any bit with the event reason.
			if ((listener.eventMask & packageEvent.reason) != 0) {
				listener.onPackageEvent(packageEvent);
			}
		}
	}

	private void updateRegistration() {
		int regs = 0;
		for (PackageListener listener : listeners) {
			regs |= listener.eventMask;
		}

		// Returns early when the union is unchanged, e.g. adding a second REASON_ADDED listener
		// does not touch the registration.
		if (registeredFlags == regs) {
			return;
		}
		this.registeredFlags = regs;

		if (registeredFlags == 0) {
			if (this.registered) {
				this.registered = false;
				context.unregisterReceiver(receiver);
			}
		} else {
			// The earlier registration is removed so that only the new filter's actions stay
			// registered.
			if (registered) {
				context.unregisterReceiver(receiver);
			}

			registered = true;
			// Example: masks REASON_ADDED (0x1) and REASON_REMOVED (0x8) give regs 0x9, so only
			// ACTION_PACKAGE_ADDED and ACTION_PACKAGE_REMOVED are added.
			IntentFilter filter = new IntentFilter();
			if ((regs & REASON_ADDED) != 0) {
				filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			}
			if ((regs & REASON_REPLACED) != 0) {
				filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			}
			if ((regs & REASON_REMOVED) != 0) {
				filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			}
			if ((regs & REASON_FULLY_REMOVED) != 0) {
				filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
			}
			if ((regs & REASON_CHANGED) != 0) {
				filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			}
			if ((regs & REASON_DATA_CLEARED) != 0) {
				filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
			}
			// Without a data scheme the filter would not match these broadcasts, since each one
			// carries package: data.
			filter.addDataScheme("package");
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 添加监听器
	 */
	public void addListener(PackageListener listener) {
		listeners.add(listener);
		updateRegistration();
	}

	/**
	 * 移除监听器
	 */
	public void removeListener(PackageListener listener) {
		listeners.remove(listener);
		// Removing the last listener brings the union to 0 and unregisters the receiver.
		updateRegistration();
	}

	/**
	 * 包事件监听器
	 *
	 */
	public static abstract class PackageListener {
		/**
		 * Combination of REASON_* bits, e.g. REASON_ALL (0x7D) for every event; fixed at
		 * construction.
		 */
		public final int eventMask;

		protected PackageListener(int eventMask) {
			this.eventMask = eventMask;
		}

		/**
		 * 当有监听的包事件发生
		 */
		protected abstract void onPackageEvent(PackageEvent event);

	}

	/**
	 * 包事件
	 *
	 */
	public static class PackageEvent {

		public final int reason;
		public final String pkgName;
		public PackageEvent(int reason, int uid, int flags, String pkgName,
							String[] componentNames) {
			this.reason = reason;
			this.pkgName = pkgName;
		}

	}

}
