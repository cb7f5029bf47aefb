package com.gallato.dataflow.lib.api.live;

/** Receives live data, encoded with DataHelper.dataToBytes. */
public interface ILiveDataListener {

	/** One item of live data. */
	void liveData(byte[] data);
}
