package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import backendstub.Backend;

/** Contributing product photos (issue 16, J22-J26); the camera stand-in films a picture that the test paints. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /** Points the camera stand-in at a plain JPEG picture of the given colour. */
    static void film(Color colour) throws Exception {
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 800, 600);
        g.dispose();
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(image, "jpg", file);
        System.setProperty("lanvoza.camera", file.getPath());
    }

    static Intent started(Activity from) throws InterruptedException {
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void photosAreTakenCroppedAndSent() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("lea");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        film(Color.ORANGE);
        ArrayList<String> eans = new ArrayList<>(List.of("3401000000019"));
        Intent fiche = new Intent(RuntimeEnvironment.getApplication(), FichePhotoActivity_.class).putExtra("ean", "3401000000019").putStringArrayListExtra("eans", eans).putExtra("openSendPhotos", true);
        ActivityController<FichePhotoActivity_> photosScreen = Robolectric.buildActivity(FichePhotoActivity_.class, fiche).setup();
        Activity photos = photosScreen.get();
        Activity camera = Host.follow(photos, CameraXActivity_.class).get();
        Host.until(() -> true);
        camera.findViewById(R.id.takePhoto).performClick();
        Host.until(() -> camera.findViewById(R.id.buttonPhotoConfirm).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.buttonPhotoConfirm).performClick();
        camera.findViewById(R.id.takePhoto).performClick();
        Activity crop = Host.follow(camera, AnalyseCreateActivity_.class).get();
        Host.until(() -> true);
        crop.findViewById(R.id.validIngredients).performClick();
        Activity tags = Host.follow(crop, AnalyseTagsActivity_.class).get();
        Host.until(() -> true);
        tags.findViewById(R.id.validTags).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent upload = started(tags);
        assertTrue(upload.getBooleanExtra("uploadToProcess", false));
        photosScreen.newIntent(upload);
        Host.until(() -> backend.state.photoCollections.size() == 1);
        assertEquals(2, backend.state.photoCollections.get(0).get("photos").size());
    }
}
