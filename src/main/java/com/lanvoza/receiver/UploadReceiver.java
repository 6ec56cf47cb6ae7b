/*
 * Declares a class with no fields, methods or supertype other than Object.
 */
package com.lanvoza.receiver;

public class UploadReceiver{
}
