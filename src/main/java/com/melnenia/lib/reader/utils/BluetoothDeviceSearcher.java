package com.melnenia.lib.reader.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * the class is searcher for bluetooth devices
 *
 */
public class BluetoothDeviceSearcher {

	/**
	 * Set by updateContextAndIntf and used by start and stop to register and unregister the
	 * receiver, so it must be set before start is called.
	 */
	protected Context context;
	protected BluetoothAdapter mBtAdapter;
	/**
	 * An empty or null prefix accepts every named device.
	 */
	protected String prefix;
	/**
	 * Replaced with a new list on every start and stop, so callers of getDevices keep the list
	 * that was current when they asked.
	 */
	protected List<BluetoothDevice> devices;
	protected BluetoothDeviceSearcherIntf intf;
	/**
	 * Guards against registering the receiver twice. Calling start again while started does
	 * nothing.
	 */
	private boolean started = false;

	/**
	 * Created eagerly when the class loads. The constructor reads the default adapter, which is
	 * null on hardware without Bluetooth.
	 */
	private static final BluetoothDeviceSearcher instance = new BluetoothDeviceSearcher();

	public static BluetoothDeviceSearcher getInstance()
	{
		return instance;
	}

	/**
	 * Protected so that subclasses such as RP750xDeviceSearcher can hold their own single
	 * instance.
	 */
	protected BluetoothDeviceSearcher()
	{
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		devices = new ArrayList<BluetoothDevice>();
	}

	/**
	 * update the context and the listener
	 *
	 * @param context
	 *            the context
	 * @param intf
	 *            the listener notified on changes of the list
	 */
	public void updateContextAndIntf(final Context context, final BluetoothDeviceSearcherIntf intf)
	{
		this.context = context;
		this.intf = intf;
	}

	/**
	 * update the name prefix
	 *
	 * @param prefix
	 *            the new prefix
	 */
	public void updateNamePrefix(final String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * get the list of devices
	 *
	 * @return the list of devices
	 */
	public List<BluetoothDevice> getDevices()
	{
		return devices;
	}

	/**
	 * start the searcher
	 */
	public void start()
	{
		if (!started)
		{
			started = true;
			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			context.registerReceiver(mReceiver, filter);

			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(mReceiver, filter);

			// Register for broadcasts when the name of the device has changed
			filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
			context.registerReceiver(mReceiver, filter);

			// Cleared before discovery starts, so no device from an earlier run appears in this
			// one.
			devices = new ArrayList<BluetoothDevice>();
			restart();
		}
	}

	/**
	 * stop search devices
	 */
	public void stop()
	{
		// Called even when not started, so any discovery already running is stopped.
		mBtAdapter.cancelDiscovery();
		if (started)
		{
			devices = new ArrayList<BluetoothDevice>();
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered. That case is ignored so stop can be called more than once.
			try
			{
				context.unregisterReceiver(mReceiver);
			}
			catch (IllegalArgumentException ignored)
			{}
			started = false;
		}
	}

	/**
	 * Notifies the listener, if one is set, that the device list has changed.
	 */
	protected void raise()
	{
		if (intf != null)
		{
			intf.update();
		}
	}

	/**
	 * restart the discovery for new devices
	 */
	private void restart()
	{
		// startDiscovery has no effect while discovery is running, so a running scan is cancelled
		// first.
		if (mBtAdapter.isDiscovering())
		{
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	/**
	 * if the prefix is empty, return true; if the prefix is defined, return the
	 * result that the device name start with the prefix;
	 *
	 * @param name
	 *            the device name
	 *
	 * @return true if the device name start with the prefix
	 */
	protected boolean prefixPredicate(final String name)
	{
		// Compares the start of the name without regard to case. For example, with prefix "rp"
		// both "RP750x" and "rp1" match, and "r" does not, because it is shorter than the prefix.
		// The name must not be null.
		return TextUtils.isEmpty(prefix) ||
				(name.length() >= prefix.length() && name.substring(0, prefix.length()).equalsIgnoreCase(prefix));
	}

	/**
	 * Add result to the list of devices
	 *
	 * @param device
	 *            the device
	 * @param replace
	 *            does replace if the device is exist
	 */
	private void addDevice(final BluetoothDevice device, final boolean replace)
	{
		// Devices with no address, or with a blank or non-matching name, are ignored. Device names
		// are trimmed before the prefix check.
		if (device != null &&
				device.getAddress() != null &&
				device.getName() != null &&
				device.getName().trim().length() > 0 &&
				prefixPredicate(device.getName().trim()))
		{
			// Devices are matched by address, so each address appears in the list at most once.
			for (int i = 0; i < devices.size(); i++)
			{
				final BluetoothDevice d = devices.get(i);
				if (d.getAddress().equals(device.getAddress()))
				{
					if (replace)
					{
						devices.add(i, device);
						devices.remove(i + 1);
						raise();
					}
					return;
				}
			}
			// A name change for an address not already in the list does not add it. Only found
			// devices are added.
			if (!replace)
			{
				devices.add(device);
				raise();
			}
		}
	}

	/**
	 * The BroadcastReceiver that listens for discovered devices and name
	 * changes, and restarts the discovery when it is finished
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// Read before the action is checked. For ACTION_DISCOVERY_FINISHED it is not used.
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				addDevice(device, false);
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				// Starts a new scan each time one finishes, so discovery keeps running until stop
				// is called.
				restart();
			}
			else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action))
			{
				addDevice(device, true);
			}
		}
	};

	/**
	 * Called on each change to the device list, from the receiver's onReceive.
	 */
	public interface BluetoothDeviceSearcherIntf{
		void update();
	}
}
