package org.seltanex.comet.httpd.engine.script.image;

/**
 * イメージデータ({@link ImageOp#get(long)}の戻り値).
 */
public class ImageData {
}
