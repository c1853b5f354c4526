/*
 * Defines the playback service's remote interface and its binder plumbing. A client turns the
 * service's IBinder into an ISimplePlaybackService with Stub.asInterface. In the same process this
 * gives the local stub; otherwise it gives a Proxy that writes the interface token and arguments
 * into a Parcel and transacts. On the service side, Stub.onTransact checks the token, dispatches
 * on the transaction code to the matching method, and writes the no-exception marker and any
 * result into the reply. Both sides must agree on DESCRIPTOR, on the transaction codes and on the
 * order in which values are written and read.
 */
package com.valvanex.android.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of {@link SimplePlaybackService}, written by hand in the form the aidl tool
 * generates for ISimplePlaybackService.aidl.
 */
public interface ISimplePlaybackService extends IInterface {

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ISimplePlaybackService {

		/**
		 * Every Proxy call writes this as the interface token, and enforceInterface in onTransact
		 * checks it, so both processes must use the same string.
		 */
		private static final String DESCRIPTOR = "com.valvanex.android.player.ISimplePlaybackService";

		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION, and Stub and Proxy share these
		 * constants, so a code's value is the only thing that ties a Proxy call to its onTransact
		 * case.
		 */
		static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_duration = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_position = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_buffer = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_seek = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_prev = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_error = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_isPreparing = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_getCurrentPlayable = IBinder.FIRST_CALL_TRANSACTION + 13;

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			// attachInterface registers this stub under DESCRIPTOR, which is what lets
			// queryLocalInterface in asInterface find it in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an ISimplePlaybackService, generating a proxy if needed:
		 * in the service's own process this is the service's stub itself.
		 */
		public static ISimplePlaybackService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface returns the stub only when obj lives in this process; otherwise
			// it returns null and the calls must be proxied.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISimplePlaybackService) {
				return (ISimplePlaybackService) iin;
			}
			// The Proxy holds only the binder, so separate proxies for one binder behave the same.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// INTERFACE_TRANSACTION is the framework's descriptor query, and it carries no
				// token to enforce.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_open: {
					// enforceInterface throws SecurityException when the token the caller wrote
					// differs from DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					this.open(data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isPlaying: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.isPlaying();
					reply.writeNoException();
					// Booleans travel as an int, 1 for true and 0 for false, and Proxy reads any
					// non-zero value back as true.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_stop: {
					data.enforceInterface(DESCRIPTOR);
					this.stop();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_duration: {
					data.enforceInterface(DESCRIPTOR);
					long result = this.duration();
					reply.writeNoException();
					reply.writeLong(result);
					return true;
				}
				case TRANSACTION_position: {
					data.enforceInterface(DESCRIPTOR);
					long result = this.position();
					reply.writeNoException();
					reply.writeLong(result);
					return true;
				}
				case TRANSACTION_buffer: {
					data.enforceInterface(DESCRIPTOR);
					int result = this.buffer();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_play: {
					data.enforceInterface(DESCRIPTOR);
					this.play();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_pause: {
					data.enforceInterface(DESCRIPTOR);
					this.pause();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_seek: {
					data.enforceInterface(DESCRIPTOR);
					this.seek(data.readLong());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_prev: {
					data.enforceInterface(DESCRIPTOR);
					this.prev(data.readInt() != 0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_next: {
					data.enforceInterface(DESCRIPTOR);
					this.next();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_error: {
					data.enforceInterface(DESCRIPTOR);
					this.error();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isPreparing: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.isPreparing();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getCurrentPlayable: {
					data.enforceInterface(DESCRIPTOR);
					String result = this.getCurrentPlayable();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
			}
			// Unknown codes go to Binder.onTransact, which handles the framework's own codes and
			// returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side of a service in another process: each call is marshalled into a Parcel.
		 */
		private static class Proxy implements ISimplePlaybackService {

			/**
			 * This is the remote binder that every call is sent through, and asBinder hands back
			 * this binder rather than the proxy.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Sends the call and reads back the exception status; the caller reads the result and
			 * recycles both parcels.
			 */
			private void call(int code, Parcel data, Parcel reply) throws RemoteException {
				// Flag 0 makes the call synchronous, so reply is filled when transact returns.
				// readException rethrows an exception that the service side wrote, and it must
				// come before any result is read.
				mRemote.transact(code, data, reply, 0);
				reply.readException();
			}

			/**
			 * A call without arguments or result.
			 */
			private void call(int code) throws RemoteException {
				// Parcels come from a shared pool and are returned in finally even when the call
				// throws, so a RemoteException does not leak them.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					call(code, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void open(String id) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Arguments follow the token in the order onTransact reads them, and id is
					// read back with readString.
					data.writeString(id);
					call(TRANSACTION_open, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isPlaying() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					call(TRANSACTION_isPlaying, data, reply);
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stop() throws RemoteException {
				call(TRANSACTION_stop);
			}

			@Override
			public long duration() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					call(TRANSACTION_duration, data, reply);
					// The result is read after call has consumed the exception header, matching
					// the service's writeNoException followed by writeLong.
					return reply.readLong();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public long position() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					call(TRANSACTION_position, data, reply);
					return reply.readLong();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int buffer() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					call(TRANSACTION_buffer, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void play() throws RemoteException {
				call(TRANSACTION_play);
			}

			@Override
			public void pause() throws RemoteException {
				call(TRANSACTION_pause);
			}

			@Override
			public void seek(long pos) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(pos);
					call(TRANSACTION_seek, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void prev(boolean force) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// force is sent as 1 or 0 and read back with readInt() != 0 in onTransact.
					data.writeInt(force ? 1 : 0);
					call(TRANSACTION_prev, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void next() throws RemoteException {
				call(TRANSACTION_next);
			}

			@Override
			public void error() throws RemoteException {
				call(TRANSACTION_error);
			}

			@Override
			public boolean isPreparing() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					call(TRANSACTION_isPreparing, data, reply);
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getCurrentPlayable() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					call(TRANSACTION_getCurrentPlayable, data, reply);
					// readString returns null when the service wrote a null string.
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public void open(String id) throws RemoteException;

	public boolean isPlaying() throws RemoteException;

	public void stop() throws RemoteException;

	public long duration() throws RemoteException;

	public long position() throws RemoteException;

	public int buffer() throws RemoteException;

	public void play() throws RemoteException;

	public void pause() throws RemoteException;

	public void seek(long pos) throws RemoteException;

	/**
	 * Each method here pairs with one transaction code, one onTransact case and one Proxy method.
	 * Adding a method needs all three, with its arguments written and read in the same order.
	 */
	public void prev(boolean force) throws RemoteException;

	public void next() throws RemoteException;

	public void error() throws RemoteException;

	public boolean isPreparing() throws RemoteException;

	public String getCurrentPlayable() throws RemoteException;
}
