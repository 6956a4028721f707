package ads.adapter

import io.weldero.mobile.core.interfaces.IAdModel
import model.AdError

/**
 * The model a config request is made for: the unit, and the configs it was told to skip.
 */
class AdConfigCallback(
    adUnitId: String,
    val rejectList: List<AdError>
) : IAdModel {
    override val adUnit: String = adUnitId
}
