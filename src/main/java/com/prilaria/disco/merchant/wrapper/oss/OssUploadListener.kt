package com.prilaria.disco.merchant.wrapper.oss

/** Results of OssService uploads, delivered on the main thread. */
interface OssUploadListener {
    fun uploadComplete(fileKey: String?, requestCode: Int)

    fun onFailure(msg: String?)
}
