/*
 * Mirrors a nested response: Status holds an optional Req, which holds an optional Data whose
 * fields default to empty values.
 */
package com.downloader.app.mp3music.model

class Status {
  var req: Req? = null

  inner class Req {
    var data: Data? = null

    inner class Data {
      val sip: Array<String> = arrayOf()
      val testfilewifi: String = ""
      val testfile2g: String = ""
      var expiration: Int = 0
      val thirdip: Array<String> = arrayOf()
    }
  }
}
