package com.gallato.dataflow.lib.api.data;

/** An item of data that DataHelper turns into bytes and back. */
public interface IData {
}
