package org.seltanex.comet.net.nio;

/**
 * 書き込み待ち登録キュー.
 */
class IsWriteQueue extends IsReadQueue {
}
