/*
 * A JavaFX app that shows a greeting label in a 640 by 480 window, styled by an app.css found
 * beside this class.
 */
package com.example.javafxapp;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class App extends Application {
    @Override
    public void start(Stage stage) {
        Scene scene = new Scene(new Label("Hello, World!"), 640, 480);
        scene.getStylesheets().add(App.class.getResource("app.css").toExternalForm());
        stage.setScene(scene);
        stage.show();
    }

    public static void main(String[] args) {
        // launch creates an App instance and calls start on the JavaFX application thread.
        launch(args);
    }
}
