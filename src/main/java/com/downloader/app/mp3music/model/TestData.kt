/*
 * Request body of fixed values: Req names a module, a method and a Param, and Comm carries
 * settings of which only cv can change.
 */
package com.downloader.app.mp3music.model

class TestData {
  val req = Req()
  val comm = Comm()

  inner class Req {
    val module: String = "vkey.GetVkeyServer"
    val method: String = "CgiGetVkey"
    val param: Param = Param()
  }

  inner class Comm {
    /**
     * Only mutable field, starting at 0.
     */
    var cv: Int = 0
    val ct: Int = 24
    val format: String = "json"
    val uin: String = "0"
  }

  inner class Param {
    val guid: String = "637559768"
    val songmid: Array<String> = arrayOf("003kiQ2f3jYbMi")
    val songtype: Array<Int> = arrayOf(0)
    val uin: String = "0"
    val loginflag: Int = 1
    val platform: String = "20"

  }

}
