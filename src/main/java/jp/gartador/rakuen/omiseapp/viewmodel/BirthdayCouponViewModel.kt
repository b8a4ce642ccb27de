/*
 * Drives a birthday-coupon screen and publishes each outcome on uiState. Each public request
 * method launches a coroutine on the IO dispatcher, sets Loading, calls a repository and passes
 * the raw reply string to a private parser. That parser fills the cached text fields and sets
 * SuccessWithData or Error, and any exception thrown along the way becomes an Error state. The
 * birthday getters read the member info kept on RootActivityImpl, not this object, and Factory
 * supplies the activity and coupon repository each instance needs.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.data.repository.ApiRequestRepository
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class BirthdayCouponViewModel(
	internal var rootActivity: RootActivityImpl,
	private val couponRepository: CouponRepository
) : ViewModel() {

	/**
	 * Taken once per view model from the shared instance and used only by registerUserBirthday.
	 */
	private val apiRepository = ApiRequestRepository.getInstance()

	/**
	 * Written from IO coroutines; observers see it only through the read-only uiState view.
	 */
	private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
	val uiState: StateFlow<UiState> = _uiState

	/**
	 * Filled by parseXml and parseCoupon, so content and attention hold whichever parse ran last;
	 * reset does not clear them.
	 */
	private var categoryText: String? = null
	private var contentText: String? = null
	private var attentionText: String? = null
	private var birthdayCoupon: CouponData? = null

	val content: String? get() = contentText
	val attention: String? get() = attentionText
	val couponData: CouponData? get() = birthdayCoupon
	/**
	 * Both getters read member info on every access, so a birthday stored by registerBirthday
	 * shows up at once.
	 */
	val birthday: String get() = RootActivityImpl.memberInfo.userBirthday
	val hasBirthday: Boolean get() = !RootActivityImpl.memberInfo.userBirthday.isNullOrEmpty()

	fun reset() {
		_uiState.value = UiState.Idle
	}

	/**
	 * Walks pull-parser events and stores the text of each category, content and attention
	 * element; nextText consumes up to the element's end tag, so later matches overwrite earlier
	 * ones until the loop stops.
	 */
	private fun parseXml(result: String) {
		val factory = XmlPullParserFactory.newInstance()
		val parser = factory.newPullParser()
		parser.setInput(java.io.StringReader(result))

		var event = parser.eventType
		while (event != XmlPullParser.END_DOCUMENT) {
			when (event) {
				XmlPullParser.START_TAG -> {
					when (parser.name) {
						"category" -> categoryText = parser.nextText()
						"content" -> contentText = parser.nextText()
						"attention" -> attentionText = parser.nextText()
					}
				}
				// For example, with two resource blocks whose first category is birthday, the loop
				// breaks at the first closing resource tag and keeps that block's content and
				// attention.
				XmlPullParser.END_TAG -> {
					// stop at the end of the first birthday resource
					if (parser.name == "resource" && (categoryText == "birthday")) {
						break
					}
				}
			}
			event = parser.next()
		}

		if (categoryText == "birthday") {
			_uiState.value = UiState.SuccessWithData("got_birthday_coupon")
		} else {
			_uiState.value = UiState.SuccessWithData("got_birthday_coupon")
		}
	}

	/**
	 * Clears the cached coupon first, so an unsuccessful reply leaves it null and ends in Error
	 * instead of leaving an older coupon visible.
	 */
	private fun parseCoupon(result: String) {
		birthdayCoupon = null
		val json = Json.parseToJsonElement(result)
		// Only an integer success of 1 counts; a missing key or any other number skips the data
		// block.
		val success = json.jsonObject["success"]?.jsonPrimitive?.int == 1
		if (success) {
			val data = json.jsonObject["data"]
			if (data != null) {
				// Each string field is required: a missing key makes the !! throw, and the calling
				// coroutine's catch turns that into an Error state.
				val title = data.jsonObject["title"]?.jsonPrimitive!!.content
				val category = data.jsonObject["category"]?.jsonPrimitive!!.content
				val content = data.jsonObject["content"]?.jsonPrimitive!!.content
				val requirement = data.jsonObject["requirement"]?.jsonPrimitive!!.content
				val attention = data.jsonObject["attention"]?.jsonPrimitive!!.content
				// image ids arrive as JSON null when not set
				val isDefaultImage =
					if (data.jsonObject["is_default_image"]?.jsonPrimitive!!.content.equals("null")) null
					else data.jsonObject["is_default_image"]?.jsonPrimitive!!.int
				// Same null-or-int rule as above; a present value that is not an integer throws.
				val couponImageId =
					if (data.jsonObject["coupon_image_id"]?.jsonPrimitive!!.content.equals("null")) null
					else data.jsonObject["coupon_image_id"]?.jsonPrimitive!!.int
				val birthdayCouponImageId =
					if (data.jsonObject["birthday_coupon_image_id"]?.jsonPrimitive!!.content.equals("null")) null
					else data.jsonObject["birthday_coupon_image_id"]?.jsonPrimitive!!.int
				val couponTextColor = data.jsonObject["coupon_text_color"]?.jsonPrimitive!!.content
				val couponBackgroundColor = data.jsonObject["coupon_background_color"]?.jsonPrimitive!!.content
				val buttonTextColor = data.jsonObject["button_text_color"]?.jsonPrimitive!!.content
				val buttonBackgroundColor = data.jsonObject["button_background_color"]?.jsonPrimitive!!.content

				birthdayCoupon = CouponData(
					title = title,
					category = category,
					content = content,
					requirement = requirement,
					attention = attention,
					isDefaultImage = isDefaultImage,
					couponTextColor = couponTextColor,
					couponBackgroundColor = couponBackgroundColor,
					couponImageId = couponImageId,
					birthdayCouponImageId = birthdayCouponImageId,
					buttonTextColor = buttonTextColor,
					buttonBackgroundColor = buttonBackgroundColor
				)
			}
		}

		// A built coupon replaces any content and attention text left by parseXml, so those
		// getters follow the latest coupon.
		if (birthdayCoupon != null) {
			contentText = birthdayCoupon!!.content
			attentionText = birthdayCoupon!!.attention
			_uiState.value = UiState.SuccessWithData("got_birthday_coupon")
		} else {
			_uiState.value = UiState.Error("Request birthday coupon error!")
		}
	}

	/**
	 * Reads data.is_updated from a success reply; only a value of 1 stores the birthday in member
	 * info before reporting success.
	 */
	private fun registerBirthday(result: String, birthday: String) {
		var isUpdated: Int?

		val json = Json.parseToJsonElement(result)
		if (json.jsonObject["success"]?.jsonPrimitive?.int == 1) {
			isUpdated = json.jsonObject["data"]?.jsonObject?.get("is_updated")?.jsonPrimitive?.int

			if (isUpdated != null) {
				if (isUpdated == 1) {
					RootActivityImpl.memberInfo.setUserBirthday(birthday)
					_uiState.value = UiState.SuccessWithData("succeeded_register_user_birthday")
				} else {
					_uiState.value = UiState.Error("failed_register_user_birthday")
				}
			}
		} else {
			_uiState.value = UiState.Error("failed_register_user_birthday")
		}
	}

	/**
	 * Posts to the coupon endpoint and parses the XML reply; any exception, parser errors
	 * included, ends in Error.
	 */
	fun requestBirthdayCoupon(appId: String, userId: String) {
		viewModelScope.launch(Dispatchers.IO) {
			_uiState.value = UiState.Loading
			try {
				val result = couponRepository.postCouponUrl(rootActivity, appId, userId)
				parseXml(result)
			} catch (e: Exception) {
				_uiState.value = UiState.Error("Request birthday coupon error!")
			}
		}
	}

	/**
	 * Fetches the JSON coupon and leaves the choice between SuccessWithData and Error to
	 * parseCoupon.
	 */
	fun fetchBirthdayCoupon(appId: String, userId: String) {
		viewModelScope.launch(Dispatchers.IO) {
			_uiState.value = UiState.Loading
			try {
				val resultCoupon = couponRepository.birthdayCouponUrl(rootActivity, appId, userId)
				parseCoupon(resultCoupon)
			} catch (e: Exception) {
				_uiState.value = UiState.Error("Request birthday coupon error!")
			}
		}
	}

	fun registerUserBirthday(appId: String, userId: String, birthday: String) {
		viewModelScope.launch(Dispatchers.IO) {
			_uiState.value = UiState.Loading
			try {
				// The birthday goes out as a one-key JSON object serialized to a string,
				// {"birthday": value}.
				val parameter = JSONObject()
				parameter.put("birthday", birthday)
				val dataJson = parameter.toString()

				val result = apiRepository.updateBirthday(rootActivity, appId, userId, dataJson)
				registerBirthday(result ?: "", birthday)

			} catch (e: Exception) {
				_uiState.value = UiState.Error("Request user birthday register error!")
			}
		}
	}

	/**
	 * Passes the same activity and repository to every view model it creates, whatever modelClass
	 * is requested.
	 */
	class Factory(
		private val rootActivity: RootActivityImpl,
		private val couponRepository: CouponRepository
	) : ViewModelProvider.NewInstanceFactory() {
		override fun <T : ViewModel> create(modelClass: Class<T>): T {
			@Suppress("UNCHECKED_CAST")
			return BirthdayCouponViewModel(rootActivity, couponRepository) as T
		}
	}
}
