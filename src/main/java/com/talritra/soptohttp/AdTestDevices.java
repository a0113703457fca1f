/*
 * Registers the emulator and a fixed list of device IDs as test devices on an AdRequest builder,
 * so requests built with it serve test ads on those devices.
 */
package com.talritra.soptohttp;

import com.google.android.gms.ads.AdRequest;

final class AdTestDevices {

    /**
     * The builder is changed in place; the caller still has to build the request.
     */
    static void addTestDevices(final AdRequest.Builder adRequestBuilder) {
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        // The IDs are opaque fixed strings and are passed through unchanged.
        adRequestBuilder.addTestDevice("603AA567D9684C9DEDBA9097D6F7786E");
        adRequestBuilder.addTestDevice("86B5E0D919278E914CB08857301DB387");
        adRequestBuilder.addTestDevice("9874B9D8F34DE1D7426A296BCE069DCA");
        adRequestBuilder.addTestDevice("45357601A14A49FBA76AA9A4C5BCD577");
        adRequestBuilder.addTestDevice("CDD2DB71FAE0ABB8FFD914074D2AAD1A");
        adRequestBuilder.addTestDevice("45BBCDE0EC5708E9C31DAA0173F42B52");
        adRequestBuilder.addTestDevice("3A60E22CCB3A16B18B2510BBE301275C");
        adRequestBuilder.addTestDevice("BD5AAFBECA7B532D8BAEDA69B2182085");
        adRequestBuilder.addTestDevice("3388C8A88AC9F8FDD3C89CC2F48E15B2");
        adRequestBuilder.addTestDevice("465E09A7E9F398FB1B220A97F62675C3");
        adRequestBuilder.addTestDevice("81CC4BB522F78C10222DA1B78D9127D9");
        adRequestBuilder.addTestDevice("785F1025C31F0E9012C3CFDDE9ADC577");
        adRequestBuilder.addTestDevice("E799D222015C5FB45DCCB1CE3E28B5A9");
        adRequestBuilder.addTestDevice("E94ECD5D1F000D759360B46F76D59937");
        adRequestBuilder.addTestDevice("03D4AB7FF59E84746680B0FEFE3A068B");
    }
}
