/*
 * Configures a JavaFX table column that fills its cells through a property lookup, and defines a
 * row model keeping one string in an observable property.
 */
package org.jpedal.objects.acroforms.javafx;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

class JavaFXDetails {

    public static void setValues(){
        TableColumn firstNameCol = new TableColumn("");
        firstNameCol.setCellValueFactory(
                new PropertyValueFactory("")
        );

    }

    public static final class Model{
        private final SimpleStringProperty one;

        /**
         * Private, so only the enclosing class can create models; getFirst and setFirst then read
         * and write this property.
         */
        private Model(String one) {
            this.one = new SimpleStringProperty(one);
        }

        public String getFirst() {
            return one.get();
        }

        public void setFirst(String one) {
            this.one.set(one);
        }
    }
}
