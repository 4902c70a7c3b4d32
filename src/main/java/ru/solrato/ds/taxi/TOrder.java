/*
 * Holds one taxi order as package-visible fields. These cover pickup and drop-off addresses with
 * coordinates, car class, booking time, payment, driver and car details, and the status values
 * received for the order. A new instance gets a random local id and a booking time on the next
 * five-minute mark.
 */
package ru.solrato.ds.taxi;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class TOrder {

	long   _id=0;
	Bitmap DriverPhoto = null;
	
    /**
     * The field initializer sets this before the constructor body runs. generateUUID reads no
     * fields, so it works even this early.
     */
    String Local_id =generateUUID();

    String UUID_ID = "";
    String puuid="";
    String dci="";
    String route="";
    String numzakaz="";
    String pname="";
    String tmodel="";
    String tmarka="";
    int dist=-1;
    int time=-1;
    
    String Status = "";
    
    //Время бронирования заказа
    Date BookingTime = new Date();
    Boolean BookingTime_type = false;
    
    //Класс автомобиля клиент
    //Эконом/Комфорт/Бизнес
    Boolean CarClassEconom=false;
    Boolean CarClassComfort=true;
    Boolean CarClassBusiness=false;

    
    //Откуда вызвать автомобиль
    String SourceFullName="";
    String SourceShortName="";
    float  SourceLon = 0;
    float  SourceLat = 0;
    
    String SourceCountryName="";
    String SourceLocalityName="";
    String SourceAdminRegion="";
    String SourceThoroughfareName="";
    String SourcePremiseNumber="";
    String SourcePorchNumber="";
    String SourceComment="";
    
    //Куда везти клиента
    String DestinationFullName="";
    String DestinationShortName="";
    float  DestinationLon = 0;
    float  DestinationLat = 0;
    
    String DestinationCountryName="";
    String DestinationLocalityName="";
    String DestinationAdminRegion="";
    String DestinationThoroughfareName="";
    String DestinationPremiseNumber="";
    String DestinationPorchNumber="";
    String DestinationComment="";
    
    //Данные автомобиля водителя
    String TaxoparkName="";
    String GosNumber="";
    String FIODriver="";

    //Требования к заказу
    ArrayList<String> OrderRequirements = new ArrayList<String>();
    
    //Комментарий к заказу
    String StatusComment="";
    //Дополнительная информация
    String Extra="";
    
    int beforecloseorder=0;
    float beforemoney=0;
    
    //Адрес на оплату с вебмани
    String URLWebMoney = "";
    
    //Тип оплаты заказа
    String TypePay = "cash";
    String CardNum = "";
    String TxtCardNum = "";
    
    
    float  CarLon = 0;
    float  CarLat = 0;
    
    
    public TOrder()
    {
    	
      //Округляем время подачи заказа до 5 минут и добавляем 5 минут
      BookingTime.setMinutes(BookingTime.getMinutes()/5*5);
      BookingTime.setMinutes(BookingTime.getMinutes()+5);
    	
      //Устанавливаем класс авто
      CarClassEconom=true;
      CarClassComfort=false;
      CarClassBusiness=false;
    }
    
    public String generateUUID() {
        UUID uuid = UUID.randomUUID();
        StringBuilder str = new StringBuilder(uuid.toString());
        // Hyphens are deleted one by one until indexOf returns -1. The 36-character 8-4-4-4-12
        // UUID string becomes 32 hex digits. It never starts with a hyphen, so the i > 0 test
        // skips nothing.
        for (int i = str.indexOf ("-"); i > 0; i = str.indexOf ("-")) {
          str.deleteCharAt (i) ;
        }
        return str.toString();
    }
    
}
