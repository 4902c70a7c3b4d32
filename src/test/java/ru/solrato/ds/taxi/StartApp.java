/*
 * Starts Host, builds MainActivity and waits until the address label under the map is not empty.
 * It prints the title and the screen text, draws the decor view into a bitmap saved as a PNG, then
 * stops Host.
 */
package ru.solrato.ds.taxi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Запуск приложения для stubs/start (не тест): стартовый экран с заглушками серверов, его тексты
 * в вывод и снимок в target/start-screen.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitFor("адрес под картой", () -> !Host.text(main, R.id.street_find_on_map).equals(""));
		View screen = main.getWindow().getDecorView();
		System.out.println("Экран:\n" + main.getTitle() + "\n" + Host.screen(screen));
		// NATIVE graphics mode makes draw produce real pixels in this bitmap, and the decor view's
		// own size sets the image size.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Снимок: target/start-screen.png");
		Host.stop();
	}
}
