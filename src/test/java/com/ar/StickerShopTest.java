/*
 * Runs the sticker shop on a paired timeline. The free package "Shapes" downloads and its files
 * appear. The paid package "Colours" first ends in "Purchase failed", then is bought once
 * BillingStoreStandIn marks its SKU paid, and its receipt row is awaited on the server. A second
 * phone signed in as the same user then runs restore, and its printed price text and sendable flag
 * are compared. The helpers open the shop, read the paid row's price, open a package by name and
 * find a list row from any view inside it.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ar.db.TMDataConfig;
import com.ar.sollelor.BillingStoreStandIn;
import com.ar.talrolor.util.StickerManager;
import com.galrono.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/**
 * The sticker shop. A free package downloads; the paid one shows the store's price and stays
 * unpaid until the test marks its SKU paid; then it is bought, its receipt uploaded, and a restore
 * on another phone of the same user makes it sendable there.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerShopTest {
    static final String SKU = "com.galrono.sticker.00001";

    @Test
    public void freeDownloadsPaidNeedsPaymentAndRestores() throws Exception {
        String a = Phone.newFbId();
        Activity timeline = PairingTest.pairedTimeline(a, Phone.newFbId());
        ListView shop = openShop(timeline);
        // The store's price is shown before anything is bought.
        assertEquals("$0.99", price(shop));

        Button download = (Button) open(shop, "Shapes").findViewById(R.id.sticker_actionbtn);
        assertEquals("Download", download.getText().toString());
        download.performClick();
        Phone.waitFor("the free package", 60, () -> "Downloaded".equals(download.getText().toString()));
        // The free package's four files are checked under its folder "00002".
        for (String sticker : Arrays.asList("01", "02", "main", "preview")) {
            assertTrue(new File(TMDataConfig.SD_FOLDER_STICKERS + "00002/" + sticker + ".f").exists());
        }
        // Four files were checked, but the sendable count asserted here is 2.
        assertEquals(2, StickerManager.getStickerPackageFromKeyboardSendable("00002").getSendablePackageStickerCount());

        Button buy = (Button) open(shop, "Colours").findViewById(R.id.sticker_actionbtn);
        assertEquals("Buy", buy.getText().toString());
        buy.performClick();
        // The first buy, made before the SKU is marked paid, ends in a "Purchase failed" dialog,
        // and clickOk dismisses it.
        Phone.waitFor("the unpaid end", 10, () -> ShadowAlertDialog.getLatestDialog().isShowing()
                && "Purchase failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        UnpairTest.clickOk();
        assertFalse(StickerManager.getStickerPackageFromAll("00001").isSendable());

        BillingStoreStandIn.markPaid(SKU);
        buy.performClick();
        Phone.waitFor("the paid package", 60, () -> "Downloaded".equals(buy.getText().toString()));
        // After payment, package 00001 has 4 sendable stickers.
        assertEquals(4, StickerManager.getStickerPackageFromKeyboardSendable("00001").getSendablePackageStickerCount());
        String user = Phone.query("_User", new JSONObject().put("fb_id", a)).getJSONObject(0).getString("objectId");
        Phone.waitFor("the receipt", 30, () -> Phone.query("sticker_receipts", new JSONObject()
                .put("user_id", user).put("and_product_id", SKU)).length() == 1);

        // The child signs in with the same fb id a, so restore runs for the same account on fresh
        // app data.
        assertEquals(Arrays.asList("TimelineActivity", "$0.99 (Purchased) true"),
                SecondPhone.run(StickerShopTest.class.getName() + "#restore", a, "Alex Kim", "male"));
    }

    /** On the same user's second phone: restore marks the bought package sendable there. */
    static void restore(Activity timeline) throws Exception {
        // follow moves past the coach mark; the timeline reference is still used afterwards.
        Phone.follow(timeline, 30); // the first run's coach mark
        ListView shop = openShop(timeline);
        // The restore menu item belongs to the shop activity, which is reached through the list
        // view's context.
        shadowOf((Activity) shop.getContext()).clickMenuItem(R.id.menu_sticker_shop_restore);
        Phone.waitFor("the restore", 30, () -> ShadowAlertDialog.getLatestDialog().isShowing()
                && price(shop).contains("Purchased"));
        System.out.println("PHONE2 " + price(shop) + " " + StickerManager.getStickerPackageFromAll("00001").isSendable());
    }

    static ListView openShop(Activity timeline) throws Exception {
        timeline.findViewById(R.id.left_menu_sticker_shop).performClick();
        Activity shop = Phone.follow(timeline, 30);
        UnpairTest.clickOk(); // the first visit's restore tip
        ListView list = (ListView) shop.findViewById(R.id.list_view_stickers);
        // The wait ends when the list has 3 rows and the price text starts with "$", meaning the
        // store's price has arrived.
        Phone.waitFor("the packages and a price", 60, () -> list.getChildCount() == 3 && price(list).startsWith("$"));
        return list;
    }

    /** The paid package's price as its row shows it. */
    static String price(ListView shop) {
        return ((TextView) row(shop, "Colours").findViewById(R.id.sticker_price)).getText().toString().trim();
    }

    static Activity open(ListView shop, String name) throws Exception {
        row(shop, name).performClick();
        return Phone.follow((Activity) shop.getContext(), 30);
    }

    static View row(ListView shop, String name) {
        // Phone.find gives a view for the name; the loop climbs its parents until it reaches the
        // list's direct child, which is the row.
        View row = Phone.find(shop, name);
        while (row.getParent() != shop) {
            row = (View) row.getParent();
        }
        return row;
    }
}
