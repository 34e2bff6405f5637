/*
 * Gives the app's simplified-Chinese messages and widget texts in the UI language: the Dream Car
 * locale stored by CNCWidgets.configureDreamLocale, else the content locale. English and Arabic
 * come from one table holding only the texts the code passes; a text without an entry, or any
 * text in zh-Hans, comes back as given.
 */
package com.selmero.cncar

import android.content.Context

internal object CNCWidgetStrings {
  /** Each text's English and Arabic translation. */
  private val table = mapOf(
    "商店暂不可用，请稍后重试。" to ("The store is unavailable. Please try again later." to "المتجر غير متاح. يرجى المحاولة لاحقًا."),
    "图片正在处理中" to ("An image is already being processed" to "تتم معالجة صورة بالفعل"),
    "图片地址或操作无效" to ("Invalid image address or action" to "عنوان الصورة أو الإجراء غير صالح"),
    "图片体积过大" to ("The image is too large" to "الصورة كبيرة جدًا"),
    "无法读取这张图片" to ("This image cannot be read" to "تعذرت قراءة هذه الصورة"),
    "无法生成图片" to ("The image could not be created" to "تعذر إنشاء الصورة"),
    "分享面板暂不可用" to ("Sharing is unavailable right now" to "المشاركة غير متاحة الآن"),
    "分享车型图片" to ("Share car image" to "مشاركة صورة السيارة"),
    "分享失败，请稍后重试" to ("Sharing failed. Please try again later" to "فشلت المشاركة. يرجى المحاولة لاحقًا"),
    "相册暂不可用" to ("The gallery is unavailable" to "المعرض غير متاح"),
    "无法写入相册" to ("The image could not be saved to the gallery" to "تعذر حفظ الصورة في المعرض"),
    "图片处理失败" to ("Image processing failed" to "فشلت معالجة الصورة"),
    "正在获取车型" to ("Loading cars" to "جارٍ تحميل السيارات"),
    "在 App 中选择你的梦想车" to ("Choose your dream car in the app" to "اختر سيارة أحلامك في التطبيق"),
    "解锁全部车型" to ("Unlock all models" to "افتح جميع الطرازات"),
    "正在充电" to ("Charging" to "قيد الشحن"),
    "行驶中" to ("Driving" to "قيد القيادة"),
    "电已充满" to ("Fully charged" to "مشحونة بالكامل"),
    "点此获取附近地址" to ("Tap for a nearby address" to "اضغط لعرض عنوان قريب"),
    "已停放" to ("Parked" to "متوقفة"),
    "充电已暂停" to ("Charging paused" to "الشحن متوقف مؤقتًا"),
  )

  fun text(context: Context, value: String): String {
    val locale = CNCWidgetStore.prefs(context).getString("dream_ui_locale", null) ?: CNCWidgetStore.locale(context)
    val entry = table[value] ?: return value
    return when (locale) {
      "en" -> entry.first
      "ar" -> entry.second
      else -> value
    }
  }
}
