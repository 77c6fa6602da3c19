/*
 * Loads images from one fixed asset host into an ImageView with Glide, always decoding as a bitmap
 * and cropping to fit. Each method builds the URL by interpolating fileName after the host.
 * Kotlin's string template turns a null fileName into the text "null". Most variants append a
 * resize query asking for a square of size pixels, default 200. For example, size 120 yields
 * w_120,h_120. loadFullSizeImage and loadCircleImage request the file without that query. The
 * requested decode size is the view's measuredWidth and measuredHeight, which Android leaves at 0
 * until the view has been measured, except in the overload that takes explicit width and height.
 */
package com.prilaria.disco.merchant.utils

import android.content.Context
import android.support.v4.app.Fragment
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.prilaria.disco.merchant.R

object ImageLoaderUtils {

    /**
     * Glide.with(fragment) ties the request to that fragment's lifecycle. The downloaded image is
     * scaled and center-cropped to the view's measured size.
     */
    fun loadImage(
        fragment: Fragment,
        fileName: Any?,
        imageView: ImageView,
        size: Int = 200
    ) {
        Glide.with(fragment)
            .asBitmap()
            .load("http://assets.merchant-images.example/$fileName?x-oss-process=image/resize,w_${size},h_${size}")
            .apply(
                RequestOptions.centerCropTransform()
                    .override(imageView.measuredWidth, imageView.measuredHeight)
            )
            .into(imageView)
    }

    fun loadFullSizeImage(
        fragment: Fragment,
        fileName: Any?,
        imageView: ImageView,
        size: Int = 200
    ) {
        Glide.with(fragment)
            .asBitmap()
            .load("http://assets.merchant-images.example/$fileName")
            .apply(
                RequestOptions.centerCropTransform()
                    .override(imageView.measuredWidth, imageView.measuredHeight)
            )
            .into(imageView)
    }


    /**
     * The default avatar drawable is shown while loading and again if the load fails, so the view
     * never stays blank.
     */
    fun loadAvatarImageWithPlaceholder(
        fragment: Fragment,
        fileName: Any?,
        imageView: ImageView,
        size: Int = 200
    ) {
        Glide.with(fragment)
            .asBitmap()
            .load("http://assets.merchant-images.example/$fileName?x-oss-process=image/resize,w_${size},h_${size}")
            .apply(
                RequestOptions.centerCropTransform()
                    .override(imageView.measuredWidth, imageView.measuredHeight)
                    .placeholder(R.mipmap.default_avatar)
                    .error(R.mipmap.default_avatar)
            )
            .into(imageView)
    }

    /**
     * Same as the avatar variant, but the default loading drawable covers both the in-progress and
     * the failed state.
     */
    fun loadImageWithPlaceholder(
        fragment: Fragment,
        fileName: Any?,
        imageView: ImageView,
        size: Int = 200
    ) {
        Glide.with(fragment)
            .asBitmap()
            .load("http://assets.merchant-images.example/$fileName?x-oss-process=image/resize,w_${size},h_${size}")
            .apply(
                RequestOptions.centerCropTransform()
                    .override(imageView.measuredWidth, imageView.measuredHeight)
                    .placeholder(R.mipmap.default_loading)
                    .error(R.mipmap.default_loading)
            )
            .into(imageView)
    }

    /**
     * The caller's drawable resource id serves as both placeholder and error image.
     */
    fun loadImageWithPlaceholder(
        fragment: Fragment,
        fileName: Any?,
        imageView: ImageView,
        placeholder: Int,
        size: Int = 200
    ) {
        Glide.with(fragment)
            .asBitmap()
            .load("http://assets.merchant-images.example/$fileName?x-oss-process=image/resize,w_${size},h_${size}")
            .apply(
                RequestOptions.centerCropTransform()
                    .override(imageView.measuredWidth, imageView.measuredHeight)
                    .placeholder(placeholder)
                    .error(placeholder)
            )
            .into(imageView)
    }

    /**
     * Uses the given width and height as the decode size instead of the view's measurements. The
     * size argument still only shapes the URL's resize query.
     */
    fun loadImage(
        fragment: Fragment,
        fileName: Any?,
        imageView: ImageView,
        width: Int,
        height: Int,
        size: Int = 200
    ) {
        Glide.with(fragment)
            .asBitmap()
            .load("http://assets.merchant-images.example/$fileName?x-oss-process=image/resize,w_${size},h_${size}")
            .apply(RequestOptions.centerCropTransform().override(width, height))
            .into(imageView)
    }

    /**
     * This overload binds the request to a Context instead of a fragment, for callers that have no
     * fragment.
     */
    fun loadImage(context: Context, fileName: Any?, imageView: ImageView, size: Int = 200) {
        Glide.with(context)
            .asBitmap()
            .load("http://assets.merchant-images.example/$fileName?x-oss-process=image/resize,w_${size},h_${size}")
            .apply(
                RequestOptions.centerCropTransform()
                    .override(imageView.measuredWidth, imageView.measuredHeight)
            )
            .into(imageView)
    }

    /**
     * Circle-crops the full file to the view's measured size. It takes a String? file name and has
     * no size parameter, so no resize query is added.
     */
    fun loadCircleImage(fragment: Fragment, fileName: String?, imageView: ImageView) {
        Glide.with(fragment)
            .asBitmap()
            .load("http://assets.merchant-images.example/$fileName")
            .apply(
                RequestOptions.circleCropTransform()
                    .override(imageView.measuredWidth, imageView.measuredHeight)
            )
            .into(imageView)
    }
}
