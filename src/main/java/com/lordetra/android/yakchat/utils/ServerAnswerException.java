/*
 * A checked exception that carries only a message string, so callers must catch it or declare it.
 */
package com.lordetra.android.yakchat.utils;

public class ServerAnswerException extends Exception {
   private static final long serialVersionUID = 8876875020420576872L;

   public ServerAnswerException(String message) {
      super(message);
   }
}
