/*
 * Checks whether a string is an Alipay mobile-web payment URL for one expected order. It parses
 * the URI, decodes the query into a map and reads the JSON in biz_content, then compares fixed
 * fields. Any parse failure returns false instead of throwing.
 */
package com.calnenex.linglong;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AlipayCheckout {
    static boolean accepts(String value) {
        try {
            var uri = URI.create(value);
            // The raw authority must match exactly, so a port, user info or other host rejects the
            // URL.
            if (!"https".equals(uri.getScheme())
                || !"openapi.alipay.com".equals(uri.getRawAuthority())
                || !"/gateway.do".equals(uri.getRawPath())
                || uri.getRawFragment() != null
                || uri.getRawQuery() == null) {
                return false;
            }
            Map<String, String> fields = new HashMap<>();
            for (var field : uri.getRawQuery().split("&")) {
                var split = field.indexOf('=');
                // A field with no '=' or an empty key, such as "sign" or "=x", rejects the whole
                // URL.
                if (split <= 0) return false;
                var key = URLDecoder.decode(field.substring(0, split), "UTF-8");
                var decodedValue = URLDecoder.decode(field.substring(split + 1), "UTF-8");
                // Duplicate keys reject, so a second notify_url cannot replace the first.
                if (fields.put(key, decodedValue) != null) return false;
            }
            // A missing biz_content becomes "", which JSONObject rejects with a JSONException that
            // is caught as false.
            var content = new JSONObject(fields.getOrDefault("biz_content", ""));
            var orderId = content.getString("out_trade_no");
            // The return_url must end with this same "LL" plus 32-hex-digit id. The sign must be
            // non-empty Base64; a bad value throws IllegalArgumentException, which yields false.
            return orderId.matches("LL[0-9a-f]{32}")
                && "https://shop.example/api/payments/alipay/notify".equals(fields.get("notify_url"))
                && ("https://shop.example/app?order=" + orderId).equals(fields.get("return_url"))
                && "69.00".equals(content.getString("total_amount"))
                && "QUICK_WAP_WAY".equals(content.getString("product_code"))
                && "alipay.trade.wap.pay".equals(fields.get("method"))
                && "YOUR_ALIPAY_APP_ID".equals(fields.get("app_id"))
                && "RSA2".equals(fields.get("sign_type"))
                && Base64.getDecoder().decode(fields.getOrDefault("sign", "")).length > 0;
        } catch (IllegalArgumentException | UnsupportedEncodingException | JSONException ignored) {
            return false;
        }
    }
}
