package com.evvotor.quickshop.order.job

import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.order.barcode.BarcodeJson
import com.evvotor.quickshop.order.barcode.QRCode

class OrderQrCodeJob : BaseJob {

    private val barcodeJson: BarcodeJson
    private val projectId: Int?
    private val messageIds: List<String>?

    class OrderQrCodeJobSuccess(
        val barcodeJson: String,
        val image: Bitmap
    )
    class OrderQrCodeJobFailure()

    // constructor to build barcode json from barcode product data
    constructor(
        projectId: Int,
        messageIds: List<String>
    ) {
        this.barcodeJson = BarcodeJson()
        this.projectId = projectId
        this.messageIds = messageIds

        // Only this constructor sets os and promos; a job built from JSON keeps the values the
        // JSON carried.
        barcodeJson.os = "a"
        barcodeJson.promos = messageIds.map { BarcodeJson.Promo(it) }
    }

    // very simple constructor to simply build QR code
    // from existing json
    constructor(barcodeJson: String) {
        // Malformed JSON throws here, at construction, before the job runs.
        this.barcodeJson = Gson().fromJson(barcodeJson, BarcodeJson::class.java)
        this.projectId = null
        this.messageIds = null
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(OrderQrCodeJobFailure())
    }

    /**
     * uid and pushtoken are overwritten on every run, whichever constructor built the job.
     */
    override fun onRun() {

        // populate uid
        barcodeJson.uid = app.uid

        // populate product data from the project's completed products
        if (projectId != null) {
            val projectProducts = ArrayList<BarcodeJson.Product>()
            app.database.productItemDao.queryForListId(projectId).filter { it.isProductComplete }.forEach {
                projectProducts.add(
                    BarcodeJson.Product(it.sku, it.quantity)
                )
            }
            // This replaces any products already held. A null projectId leaves the parsed products
            // unchanged.
            barcodeJson.products = projectProducts
        }

        barcodeJson.pushtoken = ""

        // generate QR code based on barcodeJson
        val barcodeJsonString = Gson().toJson(barcodeJson)
        Log.e("QRCode", barcodeJsonString)

        // send QR code data to Tealium
        TealiumAnalytics.sendQRCodeEvent("Instore Ordering QR Code", barcodeJsonString)

        // Level M error correction recovers roughly 15% of damaged codewords.
        val bitmap = QRCode.from(barcodeJsonString)
            .withSize(800, 800)
            .withErrorCorrection(ErrorCorrectionLevel.M)
            .bitmap()

        // The success event carries the exact encoded string, which the String constructor can use
        // to redraw the code.
        app.eventBus.post(OrderQrCodeJobSuccess(barcodeJsonString, bitmap))
    }
}
